// Stand-in for the host platform: a field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
