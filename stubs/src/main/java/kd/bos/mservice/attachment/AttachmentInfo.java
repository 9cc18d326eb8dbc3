// Stand-in for the host platform's attachment information used by the file-to-bill mapping.
package kd.bos.mservice.attachment;

import java.util.Date;

/**
 * 附件信息：附件的来源、id、文件、所属实体和地址。
 */
public class AttachmentInfo {

    private AttachmentType attSourceType;
    private long attPkId;
    private String ext;
    private String fileName;
    private long fileSize;
    private String mark;
    private Date createTime;
    private String createUserId;
    private Date modifyTime;
    private String entityNum;
    private String downloadUrl;
    private String previewUrl;

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(long attPkId) {
        this.attPkId = attPkId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
