/*
 * A read-only byte string whose bytes stay in the data arrays of a buffer's segments instead of
 * one contiguous array. The constructor walks the buffer's segment chain twice: first to count the
 * segments that cover the requested bytes, then to record each array with its end offset and start
 * position in the directory. Reads map a logical position to a segment with a binary search over
 * the end offsets, then add that segment's start position. Substring and the string conversions
 * copy everything into a plain ByteString first.
 */
package okio;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
    /**
     * Holds the segments' data arrays themselves, not copies, in the same order as both halves of
     * directory.
     */
    final transient byte[][] segments;
    // First half: cumulative end offset of each segment; second half: start position of each segment's data.
    final transient int[] directory;

    SegmentedByteString(Buffer buffer, int byteCount) {
        super((byte[]) null);
        Util.checkOffsetAndCount(buffer.size, 0, (long) byteCount);
        Segment segment = buffer.head;
        int offset = 0;
        int segmentCount = 0;
        // Counts segments until their readable bytes reach byteCount, so the last one counted may
        // hold more than is needed. For readable sizes 5 and 8 and a byteCount of 10, offset goes
        // 5 then 13, and segmentCount ends at 2.
        while (offset < byteCount) {
            int limit = segment.limit;
            int pos = segment.pos;
            if (limit != pos) {
                offset += limit - pos;
                segmentCount++;
                segment = segment.next;
            } else {
                throw new AssertionError("s.limit == s.pos");
            }
        }
        this.segments = new byte[segmentCount][];
        this.directory = new int[(segmentCount * 2)];
        Segment segment2 = buffer.head;
        int end = 0;
        int index = 0;
        while (end < byteCount) {
            byte[][] segmentArrays = this.segments;
            segmentArrays[index] = segment2.data;
            end += segment2.limit - segment2.pos;
            // Clamps the last end offset to byteCount. With the 5 and 8 example the ends are 5 and
            // 10, not 13.
            if (end > byteCount) {
                end = byteCount;
            }
            int[] dir = this.directory;
            dir[index] = end;
            dir[segmentArrays.length + index] = segment2.pos;
            // Flags the segment as shared, since its data array is now also referenced by this
            // string.
            segment2.shared = true;
            index++;
            segment2 = segment2.next;
        }
    }

    /**
     * Ends are exclusive, so it searches for pos + 1. A hit means that segment ends right after
     * pos; a miss gives the insertion point, the first segment whose end exceeds pos. With ends 5
     * and 10, pos 4 finds 5 at index 0, and pos 5 misses 6 and gives index 1.
     */
    private int segment(int pos) {
        // Bounding the search at segments.length keeps it out of the start positions in the second
        // half.
        int binarySearch = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return binarySearch >= 0 ? binarySearch : ~binarySearch;
    }

    private ByteString toByteString() {
        return new ByteString(toByteArray());
    }

    public boolean equals(Object obj) {
        boolean result = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteString)) {
            return false;
        }
        ByteString byteString = (ByteString) obj;
        if (byteString.size() != size() || !rangeEquals(0, byteString, 0, size())) {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        // A cached 0 means the hash is not computed yet, so a string whose hash is 0 is hashed
        // again on every call.
        int cached = this.hashCode;
        if (cached != 0) {
            return cached;
        }
        byte[][] segmentArrays = this.segments;
        int length = segmentArrays.length;
        int s = 0;
        int pos = 0;
        int hash = 1;
        while (s < length) {
            byte[] data = segmentArrays[s];
            int[] dir = this.directory;
            int start = dir[length + s];
            int end = dir[s];
            // pos is the previous segment's end, so end - pos is this segment's byte count, and
            // limit is where those bytes stop in data.
            int limit = (end - pos) + start;
            while (start < limit) {
                // Folds each byte in logical order as hash * 31 + byte, starting from 1, so the
                // result does not depend on where the segments split.
                hash = (hash * 31) + data[start];
                start++;
            }
            s++;
            pos = end;
        }
        this.hashCode = hash;
        return hash;
    }

    public byte getByte(int pos) {
        int[] dir = this.directory;
        Util.checkOffsetAndCount((long) dir[this.segments.length - 1], (long) pos, 1);
        int segment = segment(pos);
        // Subtracts the segment's start offset (0 for the first) from pos and adds the segment's
        // start position in its array. With ends 5 and 10, pos 7 is byte 2 of segment 1.
        return this.segments[segment][(pos - (segment == 0 ? 0 : this.directory[segment - 1])) + this.directory[this.segments.length + segment]];
    }

    public String j() {
        return toByteString().j();
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // An out-of-range request returns false rather than throwing; a byteCount of 0 inside the
        // range returns true.
        if (offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        int segment = segment(offset);
        while (byteCount > 0) {
            int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
            // This works out to directory[segment] - offset: the bytes from offset to this
            // segment's end, capped at byteCount.
            int min = Math.min(byteCount, (segmentOffset + (this.directory[segment] - segmentOffset)) - offset);
            byte[][] segmentArrays = this.segments;
            if (!Util.arrayRangeEquals(segmentArrays[segment], (offset - segmentOffset) + this.directory[segmentArrays.length + segment], other, otherOffset, min)) {
                return false;
            }
            offset += min;
            otherOffset += min;
            byteCount -= min;
            // After the first chunk, offset equals the next segment's start offset, so later
            // chunks begin at that segment's first byte.
            segment++;
        }
        return true;
    }

    public int size() {
        int[] dir = this.directory;
        return dir[this.segments.length - 1];
    }

    public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    public String o() {
        return toByteString().o();
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Only this side's range is checked here; otherOffset goes unchecked, and each chunk is
        // handed to other's byte-array overload with the roles swapped.
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }
        int segment = segment(offset);
        while (byteCount > 0) {
            int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
            int min = Math.min(byteCount, (segmentOffset + (this.directory[segment] - segmentOffset)) - offset);
            byte[][] segmentArrays = this.segments;
            if (!other.rangeEquals(otherOffset, segmentArrays[segment], (offset - segmentOffset) + this.directory[segmentArrays.length + segment], min)) {
                return false;
            }
            offset += min;
            otherOffset += min;
            byteCount -= min;
            segment++;
        }
        return true;
    }

    public byte[] toByteArray() {
        int[] dir = this.directory;
        byte[][] segmentArrays = this.segments;
        // The result's length is the last end offset; each segment then contributes end minus the
        // previous end, copied from its start position.
        byte[] result = new byte[dir[segmentArrays.length - 1]];
        int length = segmentArrays.length;
        int segmentOffset = 0;
        int resultOffset = 0;
        for (int s = 0; s < length; s++) {
            int[] dir2 = this.directory;
            int start = dir2[length + s];
            int end = dir2[s];
            System.arraycopy(this.segments[s], start, result, resultOffset, end - segmentOffset);
            resultOffset += end - segmentOffset;
            segmentOffset = end;
        }
        return result;
    }

    public String toString() {
        return toByteString().toString();
    }
}
