// Stand-in for a library class that no registry serves; only its string form is used.
package a.g.a;

public class d {
}
