package com.pelladex.pdf.printer;

/**
 * Blocco unico del processo sulle stampe: un solo lavoro di stampa alla volta. Il blocco
 * non e' legato al thread, puo' essere rilasciato da chi non l'ha preso e rilasciarlo
 * due volte non ha effetto.
 */
public final class PrintSingleton {

	private static final PrintSingleton INSTANCE = new PrintSingleton();

	private boolean locked = false;

	private PrintSingleton() {
		super();
	}

	public static PrintSingleton getInstance() {
		return INSTANCE;
	}

	/**
	 * Attende che il blocco sia libero e lo prende
	 */
	public synchronized void obtainLock() throws InterruptedException {
		// This is a loop rather than an if, because after notifyAll another waiter may take the
		// lock first.
		while (locked) {
			wait();
		}
		locked = true;
	}

	/**
	 * Rilascia il blocco
	 */
	public synchronized void releaseLock() {
		// Frees the lock whoever holds it. Every waiter wakes up but only one takes the lock, and
		// a lock that is never freed blocks every later obtainLock.
		locked = false;
		notifyAll();
	}
}
