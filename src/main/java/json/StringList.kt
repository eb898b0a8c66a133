package json

/**
 * A list of strings. [StringListAdapter] also reads a single JSON string into it.
 */
class StringList : ArrayList<String>()
