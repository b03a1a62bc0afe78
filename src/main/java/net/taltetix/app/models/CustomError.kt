/*
 * Holds an error code and optional data, whose description may also be absent.
 */
package net.taltetix.app.models

class CustomError(
        val code: Int,
        val data: CustomErrorData?)

class CustomErrorData(val description: String?)
