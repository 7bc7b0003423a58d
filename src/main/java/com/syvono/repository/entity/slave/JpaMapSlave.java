/*
 * Minimal id-only entity whose package the slave entity manager factory scans.
 */
package com.syvono.repository.entity.slave;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * 从数据源(JT)视图查询 DAO 的领域类型
 */
@Entity
public class JpaMapSlave {
    @Id
    private Long id;
}
