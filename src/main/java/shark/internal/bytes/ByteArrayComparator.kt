package shark.internal.bytes

/**
 * Compares two byte sequences.
 */
internal interface ByteArrayComparator {

  /**
   * @return negative if `left` < `right`, zero if both are equal, positive if `left` > `right`
   */
  fun compareBytes(
    leftOffset: Int,
    left: ByteArray,
    rightOffset: Int,
    right: ByteArray,
    length: Int
  ): Int
}
