/*
 * Creates daemon threads, so they never keep the JVM alive, and names each one by kind. Kinds 1
 * and 2 use fixed names, and any value other than 0 to 2 gets the recovery name.
 */
package com.lanvonia.vpn.client.Api;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
	public final int kind;

	public NamedThreadFactory(int kind) {
		this.kind = kind;
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		return switch (kind) {
			case 0 -> {
				// Kind 0 numbers each thread from the shared counter, giving names such as
				// login-dns-1 and then login-dns-2.
				Thread thread = new Thread(runnable, "login-dns-" + ParallelDnsResolver.counter.incrementAndGet());
				thread.setDaemon(true);
				yield thread;
			}
			case 1 -> {
				Thread thread = new Thread(runnable, "residential-subscription");
				thread.setDaemon(true);
				yield thread;
			}
			case 2 -> {
				Thread thread = new Thread(runnable, "lanvonia-killswitch-tunnel");
				thread.setDaemon(true);
				yield thread;
			}
			default -> {
				Thread thread = new Thread(runnable, "lanvonia-internet-recovery");
				thread.setDaemon(true);
				yield thread;
			}
		};
	}
}
