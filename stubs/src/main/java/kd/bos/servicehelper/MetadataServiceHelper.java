package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform: the metadata of an entity, read from the schema. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return DynamicObjectType.of(entity);
    }
}
