/*
 * Empty class in the commands package, with no members or behavior.
 */
package com.lorrofen.ecarelink.commands;

public class CommandsManagerHelperNonActive {

}
