// Stand-in for the host IDE's key seed factory: a plain mix of the numbers it is given, no real key.
package com.intellij.ide.guard.seed;

public final class SeedFactory {
    private final long seed;

    private SeedFactory(long seed) {
        this.seed = seed;
    }

    public static SeedFactory create(long a, long b, Object extra) {
        return new SeedFactory(a * 31 + b ^ (extra == null ? 0 : extra.hashCode()));
    }

    public long derive(long salt) {
        long mixed = seed ^ salt;
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        return mixed ^ mixed >>> 33;
    }
}
