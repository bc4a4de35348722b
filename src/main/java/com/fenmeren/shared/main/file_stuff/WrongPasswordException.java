package com.fenmeren.shared.main.file_stuff;

/**
 * Thrown when a configuration file needs a password that is missing or wrong.
 */
final class WrongPasswordException extends Exception {

	private static final long serialVersionUID = 1L;
}
