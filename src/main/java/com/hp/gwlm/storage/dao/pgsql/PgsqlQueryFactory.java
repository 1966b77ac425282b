/*
 * Builds one SQL string per chunk of IDs by writing the IDs as a comma-separated literal list in
 * place of the first IN (?) in a template.
 */
package com.hp.gwlm.storage.dao.pgsql;

import com.hp.gwlm.common.GwlmLongProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Splits a query template containing an IN (?) clause into a collection of
 * queries, each holding at most a limited number of IDs.
 */
public class PgsqlQueryFactory {

    /**
     * Chunk size read from the CMS property, defaulting to 32 IDs and bounded between 1 and 1024.
     */
    static final GwlmLongProperty BULK_QUERY_LIMIT = 
	new GwlmLongProperty(
	    "CMS", 
	    "com.hp.gwlm.cms.bulkQueryLimit", 
	    32,    // default
	    1,     // minimum
	    1024)    // maximum
	{
	};

    /**
     * Accepts either case for each letter and one or more whitespace characters before the
     * parenthesis.
     */
    private static final Pattern IN_CLAUSE_PATTERN = 
	Pattern.compile("(i|I)(n|N)\\s+\\(\\?\\)"); 
	// syntax: IN (?)
    
    public static Collection create(String queryTemplate, long[] ids) 
	throws IllegalArgumentException {

	// defaults to system bulk query limit
	return create(queryTemplate, ids, (int)BULK_QUERY_LIMIT.getValue());
    }

    public static Collection create(String queryTemplate, long[] ids, int chunkLimit) 
	throws IllegalArgumentException {

	int idsIndex = 0;
	int chunkLength = 0;
	ArrayList queries = new ArrayList();

	// For example, 70 IDs with a limit of 32 give three queries holding 32, 32 and 6 IDs; an empty
	// array gives an empty collection without the template being checked.
	while (idsIndex < ids.length) {
	    chunkLength = 0;
	    StringBuffer idBuf = new StringBuffer();
	    for (; ((idsIndex < ids.length) && (chunkLength < chunkLimit)); chunkLength++, idsIndex++) {
		if (chunkLength > 0) {
		    idBuf.append(",");
		}
		idBuf.append(ids[idsIndex]);
	    }

	    String idString = idBuf.toString();
	    
	    // The template is searched again for each chunk, so a template lacking IN (?) fails on the
	    // first chunk.
	    Matcher m = IN_CLAUSE_PATTERN.matcher(queryTemplate);
	    if (!m.find()) {
		throw new IllegalArgumentException(
		    new StringBuffer().append("Could not find a  match for IN (?) " +
			" in query ").append(queryTemplate).toString());
	    }
	    // Only the first match is replaced, e.g. IDs 4, 9 and 15 give IN (4,9,15).
	    String query = 
		m.replaceFirst(new StringBuffer().append("IN (").
		    append(idString).append(")").toString());
	    queries.add(query);
	}

	return queries;
    }

}
