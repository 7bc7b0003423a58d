/*
 * Minimal id-only entity whose package the primary entity manager factory scans.
 */
package com.syvono.base;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * 主数据源(HJ)视图查询 DAO 的领域类型
 */
@Entity
public class JpaMap {
    @Id
    private Long id;
}
