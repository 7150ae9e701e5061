/*
 * Stand-in for the maker's VMOMI client library: no network; a client is the in-process lookup
 * service stand-in at the given URI.
 */
package com.vmware.vim.vmomi.client.common;

/** A server answered with an unexpected HTTP status; unchecked. */
public class UnexpectedStatusCodeException extends RuntimeException {
}
