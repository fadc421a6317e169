package ru.brasaren.jacebook.app

/**
 * An error reply from the server; the message is the server's own, or empty when it gave none.
 */
class ApiException(message: String) : Exception(message)
