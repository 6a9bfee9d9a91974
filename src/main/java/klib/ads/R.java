package klib.ads;

public final class R {
    private R() {
    }
}
