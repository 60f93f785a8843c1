/**
 * Indexes the Integer values of stream.task's ObjectReader as eight groups. Each group is a
 * variant count followed by variants, and each variant is a length followed by that many value
 * pairs. init must run first: it walks the values from index 1 and records the position of each
 * group's count. offsetOf skips earlier variants to reach a length entry, and the read methods add
 * a pair offset to fetch the first or second value of a pair.
 */
public final class TreeReader
{
  
  public TaskSlot stream;
  
  public final int readValue
  (
    int group
  )
  {
    // This returns the group's variant count.
    return ((Integer)this.reader.getObject(this.indices[group])).intValue();
  }

  public final int readValueAt
  (
    int group,
    int variant,
    int pair
  )
  {
    return ((Integer)this.reader.getObject(computeOffset(group, variant, pair))).intValue();
  }

  public final int readNextValue
  (
    int group,
    int variant,
    int pair
  )
  {
    return ((Integer)this.reader.getObject(computeOffset(group, variant, pair) + 1)).intValue();
  }

  // Skips the preceding variants of a group; each variant is a length followed by that many value pairs.
  public final int offsetOf
  (
    int group,
    int variant
  )
  {
    int offset = this.indices[group];
    for (int step = 0; step < variant; step++)
    {
      ObjectReader objectReader = this.reader;
      int lengthIndex = offset + 1;
      offset = ((Integer)objectReader.getObject(lengthIndex)).intValue() * 2 + lengthIndex;
    }
    return offset + 1;
  }

  private int computeOffset
  (
    int group,
    int variant,
    int pair
  )
  {
    // For example, take a group whose count sits at index 1 with variant lengths 1 and 2. Variant
    // 1's length is at 5, so pair 1 of that variant starts at 8.
    return offsetOf(group, variant) + 2 * pair + 1;
  }

  public final boolean hasNext()
  {
    return (this.stream != null) && (this.stream.isTaskRunning());
  }

  public final void init()
  {
    ObjectReader source = this.stream.task;
    this.indices = new int[8];
    int position = 1;
    for (int group = 0; group < this.indices.length; group++)
    {
      int variantCount = ((Integer)source.getObject(position)).intValue();
      this.indices[group] = position;
      position++;
      for (int variant = 0; variant < variantCount; variant++) {
        position += 2 * ((Integer)source.getObject(position)).intValue() + 1;
      }
    }
    this.reader = source;
  }
  public ObjectReader reader;
  public int[] indices = null;
}
