/*
 * Declares an interface with no methods, so implementing it adds no behavior.
 */
package com.melletra.commons.log;

public interface IThreadRunner {
}
