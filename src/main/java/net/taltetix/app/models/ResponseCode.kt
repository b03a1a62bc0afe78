/*
 * Status codes run one by one from 2000; Response checks success against the first.
 */
package net.taltetix.app.models

enum class ResponseCode constructor(val code: Int) {
    success(2000),
    invalidRequest(2001),
    invalidToken(2002),
    internalServerError(2003),
    customError(2004),
    insufficientFunds(2005),
    networkError(2006),
    parsingError(2007),
    internalError(2008),
    outdatedVersion(2009)
}
