/*
 * Builds a recursive DNS query for one hostname and sends it to one server as a non-blocking UDP
 * datagram. When the reply carries the truncation flag, it repeats the query over TCP with a
 * two-byte length prefix. Every wait goes through DnsPacket using the shared listener and
 * timeoutMs. The parsed answer becomes a DnsResult holding the addresses and TTL from
 * DnsPacket.parseAnswers.
 */
package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import logging.Logger;

/**
 * Performs one classic DNS query of type A or AAAA against a literal server
 * address, over UDP first and over TCP when the UDP answer is truncated.
 */
public final class DnsLookupTask implements Callable {
	public final ParallelDnsResolver resolver;
	public final DnsServer server;
	public final String hostname;
	public final int queryType;
	public final RaceCanceller listener;
	public final long timeoutMs;

	public DnsLookupTask(ParallelDnsResolver resolver, DnsServer server, String hostname, int queryType, RaceCanceller listener, long timeoutMs) {
		this.resolver = resolver;
		this.server = server;
		this.hostname = hostname;
		this.queryType = queryType;
		this.listener = listener;
		this.timeoutMs = timeoutMs;
	}

	@Override
	public final Object call() throws IOException {
		resolver.getClass();
		InetSocketAddress remote = server.address;
		SecureRandom random = DnsPacket.random;
		if (remote.isUnresolved()) {
			Logger.fail("DNS endpoint must be a literal address");
			return null;
		}
		DnsPacket.checkDeadline(listener, timeoutMs);

		// Random 16-bit transaction id in 0..65535, passed on to checkQuestion and parseAnswers so
		// the reply can be matched to this query.
		int id = random.nextInt(65536);
		if (queryType != 1 && queryType != 28) {
			Logger.fail("Unsupported DNS type");
			return null;
		}

		// Header, encoded name and question type/class.
		ByteBuffer packet = ByteBuffer.allocate(271);
		// Flags 0x0100 set only recursion desired, with one question and zero answer, authority
		// and additional records. The 271-byte buffer holds the 12-byte header, 255 bytes of
		// encoded name and 4 bytes of type and class, so a longer name makes put throw
		// BufferOverflowException.
		packet.putShort((short) id).putShort((short) 0x0100).putShort((short) 1);
		packet.putShort((short) 0).putShort((short) 0).putShort((short) 0);
		String name = DnsPacket.toAsciiHostname(hostname);
		for (String label : name.split("\\.", -1)) {
			if (label.isEmpty() || label.length() > 63) {
				Logger.fail("Invalid DNS label");
				return null;
			}
			packet.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
		}
		packet.put((byte) 0).putShort((short) queryType).putShort((short) 1);
		byte[] query = Arrays.copyOf(packet.array(), packet.position());

		MeasuredValue ttls = null;
		boolean truncated;
		try (DatagramChannel udp = DatagramChannel.open(); Selector selector = Selector.open()) {
			listener.addCloseable(udp);
			listener.addCloseable(selector);
			udp.configureBlocking(false);
			udp.connect(remote);
			ByteBuffer datagram = ByteBuffer.wrap(query);
			while (udp.write(datagram) == 0) DnsPacket.awaitChannel(udp, selector, SelectionKey.OP_WRITE, listener, timeoutMs);
			// A datagram is written whole or not at all, so bytes left after a nonzero write mean
			// the send failed.
			if (datagram.hasRemaining()) throw new IOException("Incomplete DNS datagram");

			ByteBuffer response = ByteBuffer.allocate(65535);
			while (udp.read(response) == 0) DnsPacket.awaitChannel(udp, selector, SelectionKey.OP_READ, listener, timeoutMs);
			byte[] responseBytes = Arrays.copyOf(response.array(), response.position());
			// The reply is checked against this query's type, id and hostname before its flags are
			// trusted.
			DnsPacket.checkQuestion(queryType, id, hostname, responseBytes);
			// With the TC flag set the answer is fetched again over TCP.
			truncated = (DnsPacket.readUnsignedShort(2, responseBytes) & 0x0200) != 0;
			// A truncated reply leaves ttls null here, so it is filled only from the TCP answer
			// below.
			if (!truncated) ttls = DnsPacket.parseAnswers(queryType, id, hostname, responseBytes);
		}

		if (truncated) {
			try (SocketChannel tcp = SocketChannel.open(); Selector selector = Selector.open()) {
				listener.addCloseable(tcp);
				listener.addCloseable(selector);
				tcp.configureBlocking(false);
				DnsPacket.checkDeadline(listener, timeoutMs);
				// connect may complete at once; otherwise finishConnect is polled, waiting on
				// OP_CONNECT between attempts.
				if (!tcp.connect(remote))
					while (!tcp.finishConnect()) DnsPacket.awaitChannel(tcp, selector, SelectionKey.OP_CONNECT, listener, timeoutMs);

				ByteBuffer framedQuery = ByteBuffer.allocate(query.length + 2);
				// Example: a 33-byte query goes out as 0x0021 followed by the query bytes; flip
				// readies the buffer for writing.
				framedQuery.putShort((short) query.length).put(query).flip();
				DnsPacket.transferBuffer(tcp, selector, framedQuery, true, listener, timeoutMs);

				ByteBuffer lengthBytes = ByteBuffer.allocate(2);
				DnsPacket.transferBuffer(tcp, selector, lengthBytes, false, listener, timeoutMs);
				int length = DnsPacket.readUnsignedShort(0, lengthBytes.array());
				// A frame shorter than the 12-byte DNS header cannot hold a reply.
				if (length < 12) throw new IOException("Invalid DNS TCP frame");
				ByteBuffer payload = ByteBuffer.allocate(length);
				DnsPacket.transferBuffer(tcp, selector, payload, false, listener, timeoutMs);
				ttls = DnsPacket.parseAnswers(queryType, id, hostname, payload.array());
			}
		}

		// ttls.value holds the parsed addresses and ttls.amount the TTL; an empty list is reported
		// through StateChecks.raise.
		ArrayList addresses = (ArrayList) ttls.value;
		if (addresses.isEmpty()) {
			logging.StateChecks.raise("No usable public classic DNS addresses");
			return null;
		}
		return new DnsResult(server.label + (queryType == 1 ? "-A" : "-AAAA"), addresses, ttls.amount);
	}
}
