// Stand-in for the host platform's entry (detail rows) type.
package kd.bos.entity;

/**
 * 分录类型：分录行的类型，上级为所在实体的类型。
 */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
