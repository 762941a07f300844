/*
 * JPA converter between LocalTime and minutes since midnight, both ways, with null passed through
 * unchanged.
 */
package com.welvitia.tenant.domain;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.LocalTime;

/**
 * Guarda un {@link LocalTime} como minutos desde la medianoche (p. ej. 05:30 =
 * 330, 23:00 = 1380, 00:00 = 0).
 */
@Converter
public class MinutosDelDia implements AttributeConverter<LocalTime, Integer> {

    @Override
    public Integer convertToDatabaseColumn(LocalTime hora) {
        // Seconds and nanoseconds are dropped, so 05:30:45 is stored as 330.
        return hora == null ? null : hora.getHour() * 60 + hora.getMinute();
    }

    @Override
    public LocalTime convertToEntityAttribute(Integer minutos) {
        // LocalTime.of throws for values outside 0 to 1439.
        return minutos == null ? null : LocalTime.of(minutos / 60, minutos % 60);
    }
}
