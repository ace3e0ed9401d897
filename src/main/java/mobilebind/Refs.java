package mobilebind;

import java.util.concurrent.atomic.AtomicInteger;

/** Reference numbers for the engine's objects; go.Seq's stand-in keeps no table of them. */
final class Refs {
	private static final AtomicInteger last = new AtomicInteger();

	private Refs() {}

	static int next() {
		return last.incrementAndGet();
	}
}
