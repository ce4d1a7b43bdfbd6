// Stand-in for Realm's migration types (RealmMigration, DynamicRealm, schemas): the in-memory store keeps no old schema, so none is migrated
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

interface DynamicRealm {
    val schema: RealmSchema
}

interface RealmSchema {
    operator fun get(className: String): RealmObjectSchema?
}

interface RealmObjectSchema {
    fun addField(fieldName: String, fieldType: Class<*>): RealmObjectSchema
    fun setNullable(fieldName: String, nullable: Boolean): RealmObjectSchema
    fun removeField(fieldName: String): RealmObjectSchema
    fun renameField(currentFieldName: String, newFieldName: String): RealmObjectSchema
    fun transform(function: Function): RealmObjectSchema

    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }
}

interface DynamicRealmObject {
    fun isNull(fieldName: String): Boolean
    fun setBoolean(fieldName: String, value: Boolean)
    fun setLong(fieldName: String, value: Long)
}
