/* Stand-in for Luban (top.zibin.luban), which no registry serves: see Luban.java. */
package top.zibin.luban;

public interface CompressionPredicate {
    /** false leaves the picture at that path as it is. */
    boolean apply(String path);
}
