package net.cyrevex.files;

public final class R {
    private R() {
    }
}
