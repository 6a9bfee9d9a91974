package klib.login;

public final class R {
    private R() {
    }
}
