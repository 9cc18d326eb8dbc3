// Stand-in for the host platform's modifier (user) field property.
package kd.bos.entity.property;

/**
 * 修改人字段：指向用户。
 */
public class ModifierProp extends BasedataProp {
}
