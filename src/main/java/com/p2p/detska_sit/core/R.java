package com.p2p.detska_sit.core;

public final class R {
    private R() {}
}
