/*
 * An empty class with no fields, methods or behaviour of its own.
 */
package app.task.model

class AvailableType
