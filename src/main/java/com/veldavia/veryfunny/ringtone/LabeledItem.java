package com.veldavia.veryfunny.ringtone;

/**
 * Abstract item whose toString returns the label each subclass supplies.
 */
public abstract class LabeledItem {
  public abstract String getLabel();

  @Override
  public String toString() {
    return this.getLabel();
  }
}
