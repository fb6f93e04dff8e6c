package com.midedor.shared;

/** @noinspection all*/
public final class R {
  private R() {
  }
}
