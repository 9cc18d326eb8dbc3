// Stand-in for the host platform's multi-language value of a stored text field.
package kd.bos.dataentity.entity;

/**
 * 多语言文本字段存放在实体上的值。
 */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
