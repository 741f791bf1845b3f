/*
 * Static helpers for a deadline-bound DNS exchange over a non-blocking SocketChannel, and for
 * parsing its reply. transferBuffer moves a buffer completely and falls back to awaitChannel
 * whenever a read or write makes no progress; both check cancellation and the nanoTime deadline
 * through checkDeadline. parseAnswers validates the header and question with checkQuestion, then
 * walks the answers with readName and readUnsignedShort. It follows CNAME records from the queried
 * name and returns the matching public addresses with the smallest TTL it meets. Malformed input
 * is reported through StateChecks.raise.
 */
package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import logging.Logger;
import logging.StateChecks;

public abstract class DnsPacket {
    public static final SecureRandom random = new SecureRandom();

    /**
     * Waits until the channel may be ready for interestOps or the deadline is near. It registers
     * the channel with the selector on first use and afterwards only updates the interest set;
     * register requires the channel to be in non-blocking mode. A selector closed or a key
     * cancelled from another thread surfaces as an IOException.
     */
    public static void awaitChannel(AbstractSelectableChannel channel, Selector selector, int interestOps, RaceCanceller cancelled, long deadline) throws IOException {
        checkDeadline(cancelled, deadline);

        try {
            SelectionKey key = channel.keyFor(selector);
            if (key == null) {
                channel.register(selector, interestOps);
            } else {
                key.interestOps(interestOps);
            }

            // Converts the nanoTime deadline to whole milliseconds and never passes 0, because
            // select(0) blocks with no timeout; 2.5 ms left gives 2, and 0.4 ms left gives 1.
            long remainingMillis = Math.max(1L, (deadline - System.nanoTime()) / 1000000L);
            selector.select(remainingMillis);
            // The selector never empties its selected-key set itself, so it is cleared here to
            // keep keys from this wait out of later calls.
            selector.selectedKeys().clear();
        } catch (ClosedSelectorException | CancelledKeyException e) {
            throw new IOException("DNS query canceled", e);
        }

        checkDeadline(cancelled, deadline);
    }

    /**
     * type is the query type (1 for A, 28 for AAAA) and id is the transaction id that was sent;
     * the answers start at the offset checkQuestion returns.
     */
    public static MeasuredValue parseAnswers(int type, int id, String host, byte[] response) throws UnknownHostException {
        int offset = checkQuestion(type, id, host, response);
        // Bit 0x0200 of the flags word is the truncation flag; a truncated reply is rejected
        // rather than read in part.
        if ((readUnsignedShort(2, response) & 512) != 0) {
            StateChecks.raise("Truncated DNS reply");
            return null;
        } else {
            int answerCount = readUnsignedShort(6, response);
            if (answerCount > 512) {
                StateChecks.raise("Too many DNS records");
                return null;
            } else {
                ArrayList records = new ArrayList();
                // Starting at 300 makes this the upper bound of the returned TTL; each record that
                // is used can only lower it.
                long ttl = 300L;

                int i;
                for(i = 0; i < answerCount; ++i) {
                    int[] viewArray = new int[]{offset};
                    String name = readName(response, viewArray);
                    int view = viewArray[0];
                    int recordType = readUnsignedShort(view, response);
                    int recordClass = readUnsignedShort(view + 2, response);
                    // The 32-bit TTL is built from two big-endian shorts, high half first; bytes
                    // 00 00 0E 10 give 3600.
                    long recordTtl = (long)readUnsignedShort(view + 4, response) << 16 | (long)readUnsignedShort(view + 6, response);
                    int rdlength = readUnsignedShort(view + 8, response);
                    int rdata = view + 10;
                    // The fixed part (TYPE, CLASS, TTL, RDLENGTH) is ten bytes; RDATA must lie
                    // inside the reply before anything reads it.
                    if (rdlength > response.length - rdata) {
                        StateChecks.raise("Incomplete DNS RDATA");
                        return null;
                    }

                    // Class 1 is IN and type 5 is CNAME; the target name must use up exactly
                    // RDLENGTH bytes.
                    if (recordClass == 1 && recordType == 5) {
                        int[] cnameView = new int[]{rdata};
                        String target = readName(response, cnameView);
                        if (cnameView[0] != rdata + rdlength) {
                            StateChecks.raise("Invalid CNAME size");
                            return null;
                        }

                        records.add(new DnsRecord(name, target, null, recordTtl));
                    } else if (recordClass == 1 && recordType == type && (type == 1 && rdlength == 4 || type == 28 && rdlength == 16)) {
                        // Address records must match the queried type and have that family's size,
                        // 4 bytes for A and 16 for AAAA; any other record is skipped.
                        InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(response, rdata, rdata + rdlength));
                        // getByAddress turns a 16-byte IPv4-mapped address into a 4-byte
                        // Inet4Address, so the length check drops those; non-public addresses are
                        // dropped too.
                        if (address.getAddress().length == rdlength && FallbackDnsResolver.isPublicAddress(address)) {
                            records.add(new DnsRecord(name, null, address, recordTtl));
                        }
                    }

                    // Advances past RDATA whether or not the record was kept, so records of
                    // unknown types are stepped over.
                    offset = rdata + rdlength;
                }

                // Follow CNAME chains starting from the queried name.
                Set<String> names = new LinkedHashSet();
                names.add(toAsciiHostname(host));

                // Each pass adds the targets of CNAMEs whose owner is already known, so a chain a
                // to b to c needs at most one pass per link. The number of passes is bounded by
                // the record count, and the loop stops early when a pass adds nothing.
                for(int pass = 0; pass < records.size(); ++pass) {
                    boolean changed = false;
                    Iterator<DnsRecord> iterator = records.iterator();

                    while(iterator.hasNext()) {
                        DnsRecord record = iterator.next();
                        if (record.target != null && names.contains(record.name)) {
                            changed |= names.add(record.target);
                            ttl = Math.min(ttl, record.ttl);
                        }
                    }

                    if (!changed) {
                        break;
                    }
                }

                // Only addresses owned by a name reached from the queried host count; the
                // LinkedHashSet drops duplicates but keeps reply order. For a.com with a.com CNAME
                // b.com plus an A record for b.com, names become {a.com, b.com} and that address
                // is returned.
                Set<InetAddress> results = new LinkedHashSet();
                Iterator<DnsRecord> iterator = records.iterator();

                while(iterator.hasNext()) {
                    DnsRecord record = iterator.next();
                    if (record.address != null && names.contains(record.name)) {
                        results.add(record.address);
                        ttl = Math.min(ttl, record.ttl);
                    }
                }

                return new MeasuredValue(new ArrayList(results), ttl);
            }
        }
    }

    /**
     * Loops until the buffer has nothing remaining, so a DNS frame is written or read whole; each
     * pass checks the deadline first.
     */
    public static void transferBuffer(SocketChannel channel, Selector selector, ByteBuffer buffer, boolean write, RaceCanceller cancelled, long deadline) throws IOException {
        while(buffer.hasRemaining()) {
            checkDeadline(cancelled, deadline);
            int transferred = write ? channel.write(buffer) : channel.read(buffer);
            if (transferred < 0) {
                StateChecks.raise("Incomplete DNS TCP frame");
                return;
            }

            // Zero bytes means the non-blocking channel is not ready yet, so it waits for OP_WRITE
            // or OP_READ and then tries again.
            if (transferred == 0) {
                awaitChannel(channel, selector, write ? SelectionKey.OP_WRITE : SelectionKey.OP_READ, cancelled, deadline);
            }
        }

    }

    /**
     * Reads a big-endian 16-bit value, so bytes 0x01 0xBB give 443. Offsets outside the array are
     * reported and yield 0.
     */
    public static int readUnsignedShort(int offset, byte[] response) {
        if (offset >= 0 && offset + 2 <= response.length) {
            return (response[offset] & 255) << 8 | response[offset + 1] & 255;
        } else {
            StateChecks.raise("Incomplete DNS packet");
            return 0;
        }
    }

    /**
     * Cancellation through the RaceCanceller flag, or a thread interrupt, is reported through
     * StateChecks.raise. Otherwise a deadline at or before the current nanoTime throws
     * SocketTimeoutException.
     */
    public static void checkDeadline(RaceCanceller cancelled, long deadline) throws SocketTimeoutException {
        if (!cancelled.cancelled.get() && !Thread.currentThread().isInterrupted()) {
            // Subtracting instead of comparing keeps the test right even if nanoTime wraps around.
            if (deadline - System.nanoTime() <= 0L) {
                throw new SocketTimeoutException("DNS lookup deadline");
            }
            return;
        }

        StateChecks.raise("DNS query canceled");
    }

    /**
     * Decodes a name that may be compressed, starting at offsetView[0], and writes back the offset
     * just past the name where it began. When a pointer is followed, that is the offset after the
     * first pointer. Returns the dotted name in lower case.
     */
    public static String readName(byte[] response, int[] offsetView) {
        StringBuilder name = new StringBuilder();
        int offset = offsetView[0];
        int end = -1;

        // hops counts every label and pointer step; the cap of 128 ends pointer chains that point
        // backwards yet still cycle.
        for(int hops = 0; hops < 128; ++hops) {
            if (offset >= response.length) {
                StateChecks.raise("Incomplete DNS name");
                return null;
            }

            int label = response[offset++] & 255;
            if (label == 0) {
                // When a pointer was followed, the caller resumes after that two-byte pointer, not
                // after the zero byte reached elsewhere.
                offsetView[0] = end >= 0 ? end : offset;
                return name.toString().toLowerCase(Locale.US);
            }

            // When the top two bits are set, the byte starts a compression pointer whose 14-bit
            // target spans this byte and the next; 0xC0 0x0C points at offset 12, the first
            // question name.
            if ((label & 192) == 192) {
                if (offset >= response.length) {
                    StateChecks.raise("Incomplete DNS pointer");
                    return null;
                }

                int pointer = (label & 63) << 8 | response[offset] & 255;
                // offset - 1 is the pointer's own first byte, so only targets strictly before it
                // are accepted.
                if (pointer >= offset - 1) {
                    StateChecks.raise("Invalid DNS compression pointer");
                    return null;
                }

                if (end < 0) {
                    end = offset + 1;
                }

                offset = pointer;
            } else {
                // Labels are at most 63 bytes and must fit within the reply.
                if (label > 63 || offset + label > response.length) {
                    StateChecks.raise("Invalid DNS label");
                    return null;
                }

                if (name.length() > 0) {
                    name.append('.');
                }

                for(int i = 0; i < label; ++i) {
                    int character = response[offset++] & 255;
                    // Only ASCII letters, digits and the hyphen are allowed in a label; any other
                    // byte rejects the whole name.
                    if (character < 97 || character > 122) {
                        if (character < 65 || character > 90) {
                            if (character < 48 || character > 57) {
                                if (character != 45) {
                                    StateChecks.raise("Invalid DNS label bytes");
                                    return null;
                                }
                            }
                        }
                    }

                    name.append((char)character);
                }

                // Checked after each label, so a name fails as soon as it passes 253 characters.
                if (name.length() > 253) {
                    StateChecks.raise("DNS name too long");
                    return null;
                }
            }
        }

        StateChecks.raise("DNS compression limit");
        return null;
    }

    /**
     * Drops one trailing dot, converts internationalized labels to ASCII under STD3 rules and
     * lowercases the result, so it can be compared with names from readName. IDN.toASCII throws
     * IllegalArgumentException for input it cannot convert.
     */
    public static String toAsciiHostname(String host) {
        String normalized = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        String ascii = IDN.toASCII(normalized, IDN.USE_STD3_ASCII_RULES)
                .toLowerCase(Locale.US);
        // An empty result, or one longer than 253 characters, is logged and gives null.
        if (!ascii.isEmpty() && ascii.length() <= 253) {
            return ascii;
        } else {
            Logger.error("Invalid DNS hostname");
            return null;
        }
    }

    /**
     * Checks the header and the single question against the query, and returns the offset where
     * the answer section starts.
     */
    public static int checkQuestion(int type, int id, String host, byte[] response) {
        // A DNS header is 12 bytes; shorter replies are rejected.
        if (response.length >= 12) {
            if (readUnsignedShort(0, response) != id) {
                StateChecks.raise("Invalid DNS reply");
                return 0;
            } else {
                // QR must be set and RCODE must be NOERROR.
                if ((readUnsignedShort(2, response) & 63488) != 32768 || (response[3] & 15) != 0 || readUnsignedShort(4, response) != 1) {
                    // Also reached when the opcode is not zero, since mask 0xF800 covers QR and
                    // the opcode, or when the question count is not exactly one.
                    StateChecks.raise("Invalid DNS reply");
                    return 0;
                } else {
                    int[] offset = new int[]{12};
                    String questionName = readName(response, offset);
                    String expectedName = toAsciiHostname(host);
                    if (!questionName.equals(expectedName)) {
                        StateChecks.raise("DNS question mismatch");
                        return 0;
                    } else if (readUnsignedShort(offset[0], response) == type && readUnsignedShort(offset[0] + 2, response) == 1) {
                        // Skips QTYPE and QCLASS: for a.com, encoded in 7 bytes from 12 to 18, the
                        // answers start at 23.
                        return offset[0] + 4;
                    } else {
                        StateChecks.raise("DNS question mismatch");
                        return 0;
                    }
                }
            }
        } else {
            StateChecks.raise("Invalid DNS reply");
            return 0;
        }
    }
}
