package com.norletor.settingsprovider.fields;

/**
 * The parts of a field that may change while the section runs. Each one has its own change URI,
 * .../Settings/<field id>/<attr name>.
 */
public enum VariableFieldAttr {
    Name,
    Summary,
    Flags,
    Options,
    Value
}
