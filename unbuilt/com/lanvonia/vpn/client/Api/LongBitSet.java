// Holds the library members of com.lanvonia.vpn.client.Api.LongBitSet moved out of the build (R8-merged library code); its app kinds are Api.MeasuredValue.
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by the library kinds
import java.io.EOFException;
import java.util.concurrent.atomic.AtomicLong;
import http.HeaderList;
import http.HeaderListBuilder;
import state.StateHolder;
import stream.LineSource;
import targets.Target;
import text.TextSearch;
import validation.Guards;

// kind 6 constructor (chained 64-bit set, RecyclerView ChildHelper bucket)
    /**
     * Empty kind 6 set. Further 64-bit links are added to next only when a bit at index 64 or
     * above is touched.
     */
    public LongBitSet() {
        this.kind = 6;
        this.bits = 0L;
    }

// kind 4 constructor (Target)
    public LongBitSet(Target target) {
        this.kind = 4;
        Guards.checkNotNull(target);
        this.next = target;
    }

// kind 2 constructor (OkHttp header reader over LineSource)
    public LongBitSet(LineSource source) {
        this.kind = 2;
        this.next = source;
        // Here bits is the header byte budget. It starts at 262144 and readHeaders subtracts each
        // line's length from it.
        this.bits = 262144L;
    }

// constructor (Object,long,int): kind 4 StateHolder failure listener; no caller
    public LongBitSet(Object next, long bits, int kind) {
        this.kind = kind;
        this.next = next;
        this.bits = bits;
    }

// kind 6 bitset operations and toString

    /**
     * Index 64 and above goes to the next link, shifted down by 64, so bit 70 is bit 6 of the next
     * link. With no next link there is nothing to clear.
     */
    public void clear(int bit) {
        if (bit >= Long.SIZE) {
            if (this.next != null) {
                ((LongBitSet) this.next).clear(bit - Long.SIZE);
            }
        } else {
            this.bits &= ~(1L << bit);
        }
    }

    public void ensureNext() {
        if (this.next == null) {
            this.next = new LongBitSet();
        }
    }

    /**
     * Counts the set bits below toIndex across the chain. For example, bits 0b1011 with toIndex 2
     * uses mask 0b11 and gives 2.
     */
    public int cardinality(int toIndex) {
        if (this.next == null) {
            long _bits = this.bits;
            // toIndex of 64 or more must skip the mask. Java takes shift distances mod 64, so 1L
            // << 64 is 1 and the mask would become 0.
            return toIndex >= Long.SIZE ? Long.bitCount(_bits) : Long.bitCount(_bits & ((1L << toIndex) - 1));
        } else {
            return toIndex < Long.SIZE ? Long.bitCount(this.bits & ((1L << toIndex) - 1)) : ((LongBitSet) this.next).cardinality(toIndex - Long.SIZE) + Long.bitCount(this.bits);
        }
    }

    /**
     * Reading beyond the first 64 bits creates the next link as a side effect.
     */
    public boolean get(int bit) {
        if (bit >= Long.SIZE) {
            this.ensureNext();
            return ((LongBitSet) this.next).get(bit - Long.SIZE);
        } else {
            return (this.bits & (1L << bit)) != 0L;
        }
    }

    /**
     * Inserts value at bit and shifts every higher bit up by one. The bit pushed out of position
     * 63 carries into bit 0 of the next link.
     */
    public void insert(int bit, boolean value) {
        if (bit >= Long.SIZE) {
            this.ensureNext();
            ((LongBitSet) this.next).insert(bit - Long.SIZE, value);
        } else {
            // The top bit is read before the shift, because the shift drops it.
            boolean carry = this.bits < 0L;
            long mask = (1L << bit) - 1;
            // For example, bits 0b101 with bit 1 keeps 0b1 below the mask and moves 0b100 up to
            // 0b1000, giving 0b1001. Bit 1 is then set or cleared.
            this.bits = (this.bits & mask) | ((this.bits & ~mask) << 1);

            if (value) {
                this.set(bit);
            } else {
                this.clear(bit);
            }

            // The next link gets an insert even when the carry is false, so the whole chain shifts
            // by one position.
            if (carry || this.next != null) {
                this.ensureNext();
                ((LongBitSet) this.next).insert(0, carry);
            }
        }
    }

    /**
     * Removes bit and returns its old value. Higher bits move down by one, and bit 0 of the next
     * link moves into bit 63.
     */
    public boolean remove(int bit) {
        if (bit >= Long.SIZE) {
            this.ensureNext();
            return ((LongBitSet) this.next).remove(bit - Long.SIZE);
        } else {
            long mask = 1L << bit;
            boolean value = (this.bits & mask) != 0L;
            this.bits &= ~mask;
            mask = mask - 1;
            // Bit is cleared first, so the rotation never wraps a set bit into position 63. That
            // slot is refilled from the next link below.
            this.bits = (this.bits & mask) | Long.rotateRight(this.bits & ~mask, 1);
            if (this.next != null) {
                if (((LongBitSet) this.next).get(0)) {
                    this.set(Long.SIZE - 1);
                }
                ((LongBitSet) this.next).remove(0);
            }

            return value;
        }
    }

    public void clearAll() {
        this.bits = 0;
        if (this.next != null) {
            ((LongBitSet) this.next).clearAll();
        }
    }

    public void set(int bit) {
        if (bit >= Long.SIZE) {
            this.ensureNext();
            ((LongBitSet) this.next).set(bit - Long.SIZE);
        } else {
            this.bits |= 1L << bit;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 6:
                // Higher links print first, separated by "xx". toBinaryString drops the leading
                // zeros of each link.
                return this.next == null ? Long.toBinaryString(this.bits) : ((LongBitSet) this.next).toString() + "xx" + Long.toBinaryString(this.bits);
            default:
                return super.toString();
        }
    }

// onError (kind 4 FailureListener)

    /**
     * Used when next holds a StateHolder: on any failure its counter is set to the value kept in
     * bits.
     */
    @Override
    public void onError(Exception e) {
        ((AtomicLong) ((StateHolder) this.next).counter).set(this.bits);
    }

// readHeaders (kind 2 OkHttp header reader)

    /**
     * Needs a LineSource in next. Reads lines up to an empty line, and each line's length is
     * charged against the remaining budget in bits.
     */
    public HeaderList readHeaders() throws EOFException {
        HeaderListBuilder headers = new HeaderListBuilder(0);

        while (true) {
            String line = ((LineSource) this.next).readLine(this.bits);
            this.bits = this.bits - line.length();
            if (line.length() == 0) {
                return headers.build();
            }

            int index = TextSearch.indexOf(line, ':', 1, 4);
            if (index != -1) {
                headers.add(line.substring(0, index), line.substring(index + 1));
            } else if (line.charAt(0) == ':') {
                headers.add("", line.substring(1));
            } else {
                // A line without a separator is kept whole under an empty name instead of being
                // rejected.
                headers.add("", line);
            }
        }
    }

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
import listeners.FailureListener;
public final class LongBitSet implements FailureListener {
