// Stand-in for the host platform's attachment source type.
package kd.bos.mservice.attachment;

/**
 * 附件来源：附件字段或附件面板。
 */
public enum AttachmentType {
    attachmentfield,
    attachmentpanel
}
