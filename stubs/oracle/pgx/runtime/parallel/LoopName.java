// Stand-in for the graph runtime's LoopName: names a parallel loop's body.
package oracle.pgx.runtime.parallel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface LoopName {
    String value();
}
