package com.p2p.detska_sit.app.shared;

public final class R {
    private R() {}
}
