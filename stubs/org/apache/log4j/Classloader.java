// Stand-in for the maker's class loader library, which is not available: it loads the
// implementation classes from the application's own class path and checks nothing.
package org.apache.log4j;

public class Classloader extends ClassLoader {

    public Classloader(String applicationName, String version) {
        super(Classloader.class.getClassLoader());
    }
}
