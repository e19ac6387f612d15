// Stand-in for the product's persistence layer: holds the foreign keys fed to it and sorts tables.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistenceUtil {

    private static final Map<String, Set<String>> PARENTS = new HashMap<>();

    /** Records that table holds a foreign key to referencedTable. */
    public static synchronized void addForeignKey(String table, String referencedTable) {
        PARENTS.computeIfAbsent(table, t -> new LinkedHashSet<>()).add(referencedTable);
    }

    /** The tables with every parent before its children, otherwise in the given order. */
    public static synchronized List sortTables(List tables) {
        Set<String> sorted = new LinkedHashSet<>();
        for (Object table : tables) {
            addWithParents((String) table, tables, sorted, new LinkedHashSet<>());
        }
        return new ArrayList<>(sorted);
    }

    private static void addWithParents(String table, List tables, Set<String> sorted, Set<String> visiting) {
        if (sorted.contains(table) || !visiting.add(table)) {
            return;
        }
        for (String parent : PARENTS.getOrDefault(table, Set.of())) {
            if (tables.contains(parent)) {
                addWithParents(parent, tables, sorted, visiting);
            }
        }
        sorted.add(table);
    }
}
