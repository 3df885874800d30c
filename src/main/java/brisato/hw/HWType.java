/*
 * eUSB, its only constant, is what callers hand to HardwareInterface's constructor.
 */
package brisato.hw;

/**
 * The bus a card reader is reached through
 */
public enum HWType {
    eUSB
}
