// Stand-in for the host platform's design metadata of an entity.
package kd.bos.metadata.entity;

/**
 * 实体的设计元数据：只作为参数在动态表格的构建中传递，项目不读取其内容。
 */
public class EntityMetadata {
}
