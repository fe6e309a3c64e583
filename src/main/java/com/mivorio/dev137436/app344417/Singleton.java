/*
 * Holder idiom: the JVM builds the single instance lazily and only once, when InstanceHolder is
 * first initialized.
 */
package com.mivorio.dev137436.app344417;

public final class Singleton {

  private Singleton() {}

  final static class InstanceHolder {
    public static final Singleton INSTANCE = new Singleton();
  }
}
