package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform: the metadata of a bill or base-data entity (a header table). */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table);
    }
}
