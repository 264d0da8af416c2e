package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host's embedded directory API: ImmutableDirectory. */
public final class ImmutableDirectory implements Directory {
    private final Long id;
    private final String name;
    private final boolean active;
    private final String encryptionType;
    private final Map<String, String> attributes;
    private final Set<OperationType> allowedOperations;
    private final String description;
    private final DirectoryType type;
    private final String implementationClass;
    private final Date createdDate;
    private final Date updatedDate;

    private ImmutableDirectory(Builder b) {
        id = b.id;
        name = b.name;
        active = b.active;
        encryptionType = b.encryptionType;
        attributes = Map.copyOf(b.attributes);
        allowedOperations = b.allowedOperations.isEmpty() ? Set.of() : Set.copyOf(b.allowedOperations);
        description = b.description;
        type = b.type;
        implementationClass = b.implementationClass;
        createdDate = b.createdDate;
        updatedDate = b.updatedDate;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Directory directory) {
        Builder b = new Builder();
        b.id = directory.getId();
        b.name = directory.getName();
        b.active = directory.isActive();
        b.encryptionType = directory.getEncryptionType();
        b.setAttributes(directory.getAttributes());
        b.setAllowedOperations(directory.getAllowedOperations());
        b.description = directory.getDescription();
        b.type = directory.getType();
        b.implementationClass = directory.getImplementationClass();
        b.createdDate = directory.getCreatedDate();
        b.updatedDate = directory.getUpdatedDate();
        return b;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getEncryptionType() {
        return encryptionType;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Date getUpdatedDate() {
        return updatedDate;
    }

    @Override
    public String getValue(String key) {
        return attributes.get(key);
    }

    @Override
    public Set<String> getValues(String key) {
        String value = attributes.get(key);
        return value == null ? null : Set.of(value);
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    /** Builds a directory value. */
    public static final class Builder {
        private Long id;
        private String name;
        private boolean active = true;
        private String encryptionType;
        private final Map<String, String> attributes = new HashMap<>();
        private final Set<OperationType> allowedOperations = EnumSet.noneOf(OperationType.class);
        private String description;
        private DirectoryType type;
        private String implementationClass;
        private Date createdDate;
        private Date updatedDate;

        private Builder() {
        }

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setEncryptionType(String encryptionType) {
            this.encryptionType = encryptionType;
            return this;
        }

        public Builder setAttributes(Map<String, String> attributes) {
            this.attributes.clear();
            if (attributes != null) {
                attributes.forEach((k, v) -> {
                    if (k != null && v != null) {
                        this.attributes.put(k, v);
                    }
                });
            }
            return this;
        }

        public Builder setAllowedOperations(Set<OperationType> allowedOperations) {
            this.allowedOperations.clear();
            if (allowedOperations != null) {
                this.allowedOperations.addAll(allowedOperations);
            }
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setType(DirectoryType type) {
            this.type = type;
            return this;
        }

        public Builder setImplementationClass(String implementationClass) {
            this.implementationClass = implementationClass;
            return this;
        }

        public Builder setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder setUpdatedDate(Date updatedDate) {
            this.updatedDate = updatedDate;
            return this;
        }

        public ImmutableDirectory toDirectory() {
            return new ImmutableDirectory(this);
        }
    }
}
