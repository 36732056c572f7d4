/*
 * Represents an immutable byte string whose bytes stay in the data arrays of a buffer's segment
 * chain instead of being copied into one array. The constructor walks the chain from the head and
 * records, for each segment, its array, its cumulative end offset and its start index in that
 * array. segmentIndex binary-searches those end offsets so getByte and the two range comparisons
 * can map a logical position to a segment and array index. substring, base64, utf8 and toString
 * flatten the content with toByteArray and delegate to a plain ByteString.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString
{
	final transient byte[][] segments;
	/**
	 * Two halves of segments.length entries each: the first holds each segment's cumulative end
	 * offset in this string, the second its start index in the data array. Slices of 3 and 5 bytes
	 * starting at array indices 5 and 0 give [3, 8, 5, 0].
	 */
	final transient int[] directory;

	SegmentedByteString(final Buffer buffer, final int byteCount)
	{
		super(null);
		Util.checkOffsetAndCount(buffer.size, 0, byteCount);

		int offset = 0;
		int segmentCount = 0;
		// This first pass only counts the segments needed to cover byteCount bytes, so both arrays
		// can be sized exactly before the second pass fills them.
		for(Segment s = buffer.head; offset < byteCount; s = s.next) {
			if(s.limit == s.pos)
			{
				throw new AssertionError("s.limit == s.pos");
			}
			offset += s.limit - s.pos;
			segmentCount++;
		}

		this.segments		= new byte[segmentCount][];
		this.directory		= new int[segmentCount * 2];

		offset = 0;
		segmentCount = 0;
		for(Segment s = buffer.head; offset < byteCount; s = s.next)
		{
			this.segments[segmentCount] = s.data;
			offset += s.limit - s.pos;
			// The last segment may hold more bytes than requested, so its end offset is clamped
			// and size() equals byteCount.
			if(offset > byteCount)
			{
				offset = byteCount;
			}
			this.directory[segmentCount] = offset;
			this.directory[this.segments.length + segmentCount] = s.pos;
			// Marks the segment as shared because this object now keeps a reference to its data
			// array.
			s.shared = true;
			segmentCount++;
		}
	}

	private int segmentIndex(final int pos)
	{
		// Searches the end offsets for pos + 1. With ends [3, 8], pos 2 finds index 0, and pos 3
		// misses with insertion point 1, which ~i turns into segment 1.
		final int i = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
		return i < 0 ? ~i : i;
	}

	private ByteString toByteString()
	{
		return new ByteString(toByteArray());
	}

	@Override
	public boolean equals(final Object o){
		if(o == this)
		{
			return true;
		}
		else if(o instanceof ByteString) {
			final ByteString that = (ByteString) o;
			return that.size() == size()
					&& rangeEquals(0, that, 0, size());
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		final int result = this.hash;
		if(result != 0)
		{
			return result;
		}
		int c = 1;
		final int segmentCount = this.segments.length;
		for(int i = 0, pos = 0; i < segmentCount; i++)
		{
			final byte[] segment = this.segments[i];
			final int segmentOffset = this.directory[segmentCount + i];
			final int nextSegmentOffset = this.directory[i];
			// Walks only this segment's slice, whose length is its end offset minus the previous
			// end, so the hash depends on the content and not on how it is split.
			for(int j = segmentOffset, limit = segmentOffset + (nextSegmentOffset - pos); j < limit; j++)
			{
				c = 31 * c + segment[j];
			}

			pos = nextSegmentOffset;
		}
		return this.hash = c;
	}

	@Override
	public byte getByte(final int pos)
	{
		Util.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
		final int segment = segmentIndex(pos);
		final int segmentOffset = segment == 0 ? 0 : this.directory[segment - 1];
		final int offset = this.directory[this.segments.length + segment];
		// With ends [3, 8] and starts [5, 0], pos 4 falls in segment 1, which begins at logical
		// offset 3, so this reads segments[1][1].
		return this.segments[segment][pos - segmentOffset + offset];
	}

	@Override
	public int size()
	{
		return this.directory[this.segments.length - 1];
	}

	@Override
	public ByteString substring(final int beginIndex, final int endIndex)
	{
		return toByteString().substring(beginIndex, endIndex);
	}

	@Override
	public String base64()
	{
		return toByteString().base64();
	}

	@Override
	public String utf8()
	{
		return toByteString().utf8();
	}

	public byte[] toByteArray()
	{
		final byte[] result = new byte[this.directory[this.segments.length - 1]];
		for(int i = 0, pos = 0, limit = this.segments.length; i < limit; i++)
		{
			final int segmentOffset = this.directory[limit + i];
			final int nextSegmentOffset = this.directory[i];
			System.arraycopy(this.segments[i], segmentOffset, result, pos, nextSegmentOffset - pos);
			pos = nextSegmentOffset;
		}

		return result;
	}

	@Override
	public String toString()
	{
		return toByteString().toString();
	}

	public boolean rangeEquals(int offset, final ByteString other, int otherOffset, int byteCount)
	{
		if(offset < 0 || offset > size() - byteCount)
		{
			return false;
		}

		for(int i = segmentIndex(offset); byteCount > 0; i++)
		{
			final int segmentOffset = i == 0 ? 0 : this.directory[i - 1];
			final int nextSegmentOffset = this.directory[i] - segmentOffset + segmentOffset;
			final int segmentPos = offset - segmentOffset + this.directory[this.segments.length + i];
			// Compares only up to the current segment's end and then moves on to the next segment.
			// With ends [3, 8], offset 2 and byteCount 4, it compares 1 byte in segment 0 and 3
			// bytes in segment 1.
			final int size = Math.min(byteCount, nextSegmentOffset - offset);
			if(!other.rangeEqualsBytes(otherOffset, this.segments[i], segmentPos, size))
			{
				return false;
			}
			offset += size;
			otherOffset += size;
			byteCount -= size;
		}

		return true;
	}

	@Override
	public boolean rangeEqualsBytes(int offset, final byte[] other, int otherOffset, int byteCount)
	{
		if(offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount)
		{
			return false;
		}

		for(int i = segmentIndex(offset); byteCount > 0; i++)
		{
			final int segmentOffset = i == 0 ? 0 : this.directory[i - 1];
			final int nextSegmentOffset = this.directory[i] - segmentOffset + segmentOffset;
			final int segmentPos = offset - segmentOffset + this.directory[this.segments.length + i];
			final int size = Math.min(byteCount, nextSegmentOffset - offset);
			if(!Util.arrayRangeEquals(this.segments[i], segmentPos, other, otherOffset, size))
			{
				return false;
			}
			offset += size;
			otherOffset += size;
			byteCount -= size;
		}

		return true;
	}
}
