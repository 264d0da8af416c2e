/*
 * Copies a Crowd Directory into fixed fields at build time so that templates read plain getters.
 * The type is kept both as its enum and as its name string. Allowed operations become enum names,
 * and attributes are copied into a new HashMap. The date getters return copies, and the formatted
 * variants render the stored dates as strings. A static helper converts whole lists the same way.
 */
package org.obredor.atlaskerb.velocity.model;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Velocity friendly DTO for {@link Directory}, including {@link Date} formating.
 */
public class DirectoryDto {

    private final Long id;
    private final String name;
    private final boolean active;
    private final String description;
    private final String type;
    private final DirectoryType typeEnum;
    private final Map<String, String> attributes;
    private final Set<String> allowedOperations;
    private final Date createdDate;
    private final Date updatedDate;
    private final String implementationClass;

    private DirectoryDto(Long id, String name, boolean active,
                           String description, DirectoryType type,
                           Map<String, String> attributes, Set<String> allowedOperations,
                           Date createdDate, Date updatedDate, String implementationClass) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.description = description;
        // A null type throws NullPointerException here, because name() is called on it.
        this.type = type.name();
        this.typeEnum = type;
        this.attributes = attributes;
        this.allowedOperations = allowedOperations;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.implementationClass = implementationClass;
    }

    /**
     * A null directory yields null, not an empty DTO.
     */
    public static DirectoryDto from(Directory directory) {
        if (directory != null) {
            return new DirectoryDto(
                    directory.getId(),
                    directory.getName(),
                    directory.isActive(),
                    directory.getDescription(),
                    directory.getType(),
                    new HashMap<>(directory.getAttributes()),
                    directory.getAllowedOperations().stream().map(Enum::name).collect(Collectors.toSet()),
                    directory.getCreatedDate(),
                    directory.getUpdatedDate(),
                    directory.getImplementationClass());
        }

        return null;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public String getType() {
        return type;
    }

    public DirectoryType getTypeEnum() {
        return typeEnum;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Set<String> getAllowedOperations() {
        return allowedOperations;
    }

    public Date getCreatedDate() {
        // returns a copy so the stored value can't be modified
        return Date.from(createdDate.toInstant());
    }

    /**
     * A new formatter is built on each call and uses the JVM default time zone, so the day shown
     * follows that zone.
     */
    public String getFormattedCreatedDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(createdDate);
    }

    public Date getUpdatedDate() {
        // returns a copy so the stored value can't be modified
        return Date.from(updatedDate.toInstant());
    }

    public String getFormattedUpdatedDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(updatedDate);
    }

    public String getImplementationClass() {
        return implementationClass;
    }
    
    /**
     * Null entries in the input become null entries in the result, and an empty list gives an
     * empty list.
     */
    public static List<DirectoryDto> getVelocityCompatibleUserDirectories(List<Directory> directories) {
        return directories.stream()
                .map(DirectoryDto::from)
                .collect(Collectors.toList());
    }
}
