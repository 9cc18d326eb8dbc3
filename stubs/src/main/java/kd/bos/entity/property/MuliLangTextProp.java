// Stand-in for the host platform's multi-language text field property.
package kd.bos.entity.property;

/**
 * 多语言文本字段：值是按语言保存的文本（{@link kd.bos.dataentity.entity.LocaleString}）或普通文本。
 */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(Object.class);
    }
}
