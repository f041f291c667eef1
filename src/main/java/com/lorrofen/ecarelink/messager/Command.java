/*
 * Declares no methods, so it only marks the types that implement it.
 */
package com.lorrofen.ecarelink.messager;

public interface Command {
}
