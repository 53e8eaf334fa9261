package com.valvitec.app;

public final class R {
    private R() {}
}
