// Stand-in for io.realm.annotations.PrimaryKey (Realm Java): marks the field whose value keys a
// model class's table. Kept at run time and put on fields, so reflection finds it on the backing
// field of a Kotlin property.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
