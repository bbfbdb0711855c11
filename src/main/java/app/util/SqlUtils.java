package app.util;

import java.util.Iterator;

/**
 * This class is used to help building SQL queries with 'IN' keyword.
 */
public abstract class SqlUtils {
    /**
     * Constructs a SQL condition using an 'IN' clause with all the given arguments separated by
     * comma.
     *
     * @param column    The name of the column to be used for the IN clause.
     * @param arguments A list of values for the IN clause.
     * @return string representing an IN query.
     */
    public static String inClause(String column, Iterable arguments) {
        return buildInClause(column, arguments, false);
    }

    /**
     * Every value is quoted as a string literal, e.g. column id with 1 and 2 gives id IN
     * ('1','2'). The column name is inserted as is, and empty input throws.
     */
    private static String buildInClause(String column, Iterable arguments, boolean notIn) {
        StringBuilder clause = new StringBuilder();

        Iterator iterator = arguments.iterator();
        if(!iterator.hasNext()) {
            throw new IllegalArgumentException("Arguments must not be empty");
        }

        clause.append(column);
        if(notIn) {
            clause.append(" NOT");
        }

        clause.append(" IN (");
        do {
            clause.append('\'');
            // Escape single quotes inside the quoted literal
            clause.append(iterator.next().toString().replace("'", "''"));
            clause.append('\'');
            clause.append(',');
        } while(iterator.hasNext());

        // Drops the trailing comma the loop always leaves.
        clause.deleteCharAt(clause.length() - 1);

        clause.append(')');

        return clause.toString();
    }

    /**
     * Constructs a SQL condition using an 'IN' clause with all the given arguments separated by
     * comma.
     *
     * @param column    The name of the column to be used for the IN clause.
     * @param arguments A list of values for the IN clause.
     * @return string representing an IN query.
     */
    public static String inClauseLongs(String column, long... arguments) {
        // Longs are quoted too, e.g. id IN ('3','7'). Empty input throws.
        StringBuilder clause = new StringBuilder();

        if(arguments.length == 0) {
            throw new IllegalArgumentException("Arguments must not be empty");
        }

        clause.append(column);
        clause.append(" IN (");
        for(long argument : arguments) {
            clause.append('\'');
            clause.append(Long.toString(argument));
            clause.append('\'');
            clause.append(',');
        }

        clause.deleteCharAt(clause.length() - 1);

        clause.append(')');

        return clause.toString();
    }

    /**
     * Constructs a SQL condition using a 'NOT IN' clause with all the given arguments separated by
     * comma.
     *
     * @param column    The name of the column to be used for the NOT IN clause.
     * @param arguments A list of values for the NOT IN clause.
     * @return string representing a NOT IN query.
     */
    public static String notInClause(String column, Iterable arguments) {
        return buildInClause(column, arguments, true);
    }

    public static String notNullAndNotBlank(String column) {
        // NOTNULL is the SQLite postfix form of IS NOT NULL, e.g. name NOTNULL AND trim(name) !=
        // ''. The column is concatenated as is.
        return column + " NOTNULL AND trim(" + column + ") != ''";
    }
}
