/*
 * Contract for turning a response stream into a parsed result object.
 */
package com.branovo.jiecaone.parser;

import java.io.InputStream;

public interface IParser {

    Object parse(InputStream is);
}
