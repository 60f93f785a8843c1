/**
 * Plain holder pairing a RangeList sprite with a duration value.
 */
public final class ImageFrame
{
    public ImageFrame()
    {
    }

    public RangeList sprite;
    public int duration;
}
