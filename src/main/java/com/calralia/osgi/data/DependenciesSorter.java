/*
 * Orders modules so that each one comes after what it depends on: classpath modules first, then
 * app modules without dependencies that carry extra jars, then the rest, placed by a depth-first
 * walk that appends a module only after its dependencies.
 */
package com.calralia.osgi.data;

import com.calralia.build.utils.Tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * This class sorts dependencies using a depth-first search. Cyclic dependencies cause an exception.
 * 
 */
public class DependenciesSorter {
    
    public List<AbstractModule> sortDependencies(List<AbstractModule> classPathModules, List<AbstractModule> appModules) throws Exception {
        // modules without dependencies that ship their own jars come first.
        List<AbstractModule> sorted = new LinkedList<>(classPathModules);
        List<AbstractModule> first = new LinkedList<>();
        for (AbstractModule module : appModules) {
            // Only a module with no dependencies and a jars directory holding at least one .jar
            // whose name does not start with the module name is moved ahead.
            if (module.getDependencies(false).isEmpty()) {
                File jarsDir = new File(module.getFile(), "jars");
                if (jarsDir.exists() && jarsDir.isDirectory()) {
                    String[] bundles = jarsDir.list(new FilenameFilter() {
                        
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jar") && !name.startsWith(module.getName());
                        }
                    });
                    if ((null != bundles) && (0 != bundles.length)) {
                        first.add(module);
                    }
                }
            }
        }
        sorted.addAll(first);
        List<AbstractModule> toSort = new LinkedList<>(appModules);
        toSort.removeAll(first);
        Stack<AbstractModule> moduleStack = new Stack<>();
        for (AbstractModule module : toSort) {
            visit(moduleStack, module, sorted);
        }
        
        return sorted;
    }
    
    private void visit(Stack<AbstractModule> moduleStack, AbstractModule module, List<AbstractModule> sorted) throws Exception {
        if (moduleStack.contains(module)) {
            // A module already on the stack means the walk has come back to it; for example, if A
            // needs B and B needs A, the stack is A, B when A is reached again.
            throw new Exception("Cyclic dependency detected between modules: " + Tools.join(moduleStack, ",") + "," + module.getName());
        }
        moduleStack.push(module);
        // Modules already placed, including every classpath module, are not walked again.
        if (!sorted.contains(module)) {
            Iterator<AbstractModule> dependencyIt = module.getDependencies(false).iterator();
            while (dependencyIt.hasNext()) {
                visit(moduleStack, dependencyIt.next(), sorted);
            }
            // This is post-order: for A needing B, which needs C, it appends C, then B, then A.
            sorted.add(module);
        }
        moduleStack.pop();
    }



}
