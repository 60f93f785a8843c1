public final class TreeReader
{
  
  public TaskSlot stream;
  
  public final int readValue
  (
    int chunkBase
  )
  {
    return ((Integer)this.reader.getObject(this.indices[chunkBase])).intValue();
  }

  public final int readValueAt
  (
    int index,
    int entryIdx,
    int i
  )
  {
    return ((Integer)this.reader.getObject(computeOffset(index, entryIdx, i))).intValue();
  }

  public final int readNextValue
  (
    int dwStart,
    int index,
    int i
  )
  {
    return ((Integer)this.reader.getObject(computeOffset(dwStart, index, i) + 1)).intValue();
  }

  // Skips the preceding variants of a group; each variant is a length followed by that many value pairs.
  public final int offsetOf
  (
    int ecIndex,
    int etypeIdx
  )
  {
    int ecOffset = this.indices[ecIndex];
    for (int step = 0; step < etypeIdx; step++)
    {
      ObjectReader objectReader = this.reader;
      int segLen = ecOffset + 1;
      ecOffset = ((Integer)objectReader.getObject(segLen)).intValue() * 2 + segLen;
    }
    return ecOffset + 1;
  }

  private int computeOffset
  (
    int group,
    int adwType,
    int edwIndex
  )
  {
    return offsetOf(group, adwType) + 2 * edwIndex + 1;
  }

  public final boolean hasNext()
  {
    return (this.stream != null) && (this.stream.isTaskRunning());
  }

  public final void init()
  {
    ObjectReader source = this.stream.task;
    this.indices = new int[8];
    int dwGroupId = 1;
    for (int dwGroupIndex = 0; dwGroupIndex < this.indices.length; dwGroupIndex++)
    {
      int edwVariantCount = ((Integer)source.getObject(dwGroupId)).intValue();
      this.indices[dwGroupIndex] = dwGroupId;
      dwGroupId++;
      for (int dwVariantIndex = 0; dwVariantIndex < edwVariantCount; dwVariantIndex++) {
        dwGroupId += 2 * ((Integer)source.getObject(dwGroupId)).intValue() + 1;
      }
    }
    this.reader = source;
  }
  public ObjectReader reader;
  public int[] indices = null;
}
