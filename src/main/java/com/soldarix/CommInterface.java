package com.soldarix;

import com.soldarix.modbus.Message;

/**
 * Generica para adicionar mensadens
 */
public interface CommInterface
{
  /**
   * Implementations receive every Message through this single method.
   */
  public abstract void addMessage(Message message);
}
