// Stand-in for the host platform's creator (user) field property.
package kd.bos.entity.property;

/**
 * 创建人字段：指向用户。
 */
public class CreaterProp extends BasedataProp {
}
