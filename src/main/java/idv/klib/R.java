package idv.klib;

public final class R {
    private R() {
        // empty
    }
}
