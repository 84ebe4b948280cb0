/**
 * This class handles the screen buffer appearance and key mapping.
 */
public final class ScreenBuffer2
{

  /* Associated classes */

  /* the host connection */
  private tn3270 host;

  /* the view */
  private ScreenBuffer view;


  /* Host parameters */

  /* number of rows used by the alternate screen size */
  private int defaultRows = 24;

  /* the current AID */
  private int aidCode = 0x60;

  /* error while parsing a tn3270 input stream */
  private boolean parseError = false;

  /* alternate screen size in use */
  private boolean altMode = false;

  /* insert mode */
  private boolean insertMode = false;

  /* the current status line text */
  private String statusText = null;

  /* input is enabled */
  private boolean inputEnabled = false;

  /* in protected field error */
  private boolean protectedError = false;

  /* in numeric field error */
  private boolean numericError = false;

  /* screen buffer appearance */

  /* number of columns */
  public int columns = 80;

  /* number of rows */
  private int rows = 24;

  /* buffer size */
  public int bufferSize = columns * rows;

  /* cursor addr */
  public int cursor = 0;

  /* buffer addr */
  private int bufferAddr = 0;

  /* current cell attribute */
  private int currentAttr = 0;

  /* internal codes */
  private int stateNone = 0, stateSetAddr = 1, stateDone = 2, stateInsert = 3;

  /* extended highlighting in inbound data */
  private boolean extendedHighlight = false;

  /* extended colors in inbound data */
  private boolean extendedColor = false;

  /* state of the order parser */
  private int orderState = stateNone;

  /* the screen buffer cells in the EBCDIC character set */
  private int cells[];


  /* Read mode and plain text output */

  /* kind of read command in progress */
  private int bufferMode = 0;

  /* plain text output column */
  private int column = 1;

  /* plain text output row */
  private int row = 1;


  /* Keyboard */

  /* read buffer data ready */
  private boolean dataReady = false;

  /* the read buffer data */
  private byte outputData[];

  /* decode the EBCDIC character set */
  private int decodeTable[] = new int[256];

  /* encode the EBCDIC character set */
  private int encodeTable[] = new int[256];

  /* map function keys */
  private int keyMap[] = new int[256];

  /* key status line labels */
  public String keyLabels[] = new String[256];


  /**
   * Attach the buffer to a view or host.
   *
   * @param host the host connection.
   * @param view the view associated with this appearance.
   * @return always true.
   */
  public final boolean attach(final tn3270 host, final ScreenBuffer view)
  {
    // Must run before any other method, because almost every method uses the host and view stored
    // here and the cells array that resetBuffer allocates. The size comes from the field defaults
    // of 80 columns by 24 rows, so a fresh instance has 1920 cells, all 0.
    int loop;

    /* initialize fields */
    this.host = host;

    /* view */
    this.view = view;

    /* EBCDIC mapping */
    for (loop = 0 ; loop < 256 ; loop++)
    {
      // Until loadCodePage runs, every EBCDIC code decodes to a space and every character encodes
      // to 0x40, so lookups on an unloaded table return a blank rather than 0.
      decodeTable[loop] = ' ';
      encodeTable[loop] = 0x40;
    }

    /* new buffer cells */
    resetBuffer();

    /* set the alternate number of rows according to the host */
    if(this.host.wide32x80)
    {
      // defaultRows only records the size that erase/write alternate and the erase/reset
      // structured field switch to. The buffer itself stays at 24 rows until one of those calls
      // setRows, since altMode starts false.
      defaultRows = 32;
    }
    else
    {
      defaultRows = 24;
    }

    return true;
  }


  /**
   * Set the number of rows in the screen buffer.
   * @param newRows the number of rows in the screen buffer.
   */
  private void setRows(final int newRows)
  {
    // The row count goes to both this buffer and the view so that refreshView and the view agree.
    // resetBuffer then allocates a new array of columns * rows cells, so all screen content is
    // lost on a size change; for example, 80 columns by 32 rows gives 2560 cells.
    view.rows = rows = newRows;

    /* update the buffer size */
    bufferSize = columns * rows;

    /* new buffer cells */
    resetBuffer();

    /* notify the host */
    host.computeFontSize();

    // Runs after rows and bufferSize are updated, and the whole screen is invalidated because
    // every cell has been replaced.
    host.invalidateScreen();
  }

  /**
   * Clear the screen buffer.
   * @param all true if all protected and unprotected fields must be erased.
   * @param bufferSize the buffer size.
   */
  private void eraseCells(final boolean all, final int bufferSize)
  {
    // The bufferSize parameter shadows the field, and every caller here passes the field itself.
    // Both branches end by putting cursor and bufferAddr at 0, so a following write starts at the
    // top left unless an order sets another address.
    int loop;

    /* delete all sections */
    if(all)
    {
      for(loop = 0; loop < bufferSize; loop++)
      {
        cells[loop] = 0;
      }
    }

    /* keep the protected fields */
    else
    {
      for(loop = 0; loop < bufferSize; loop++)
      {
        // A cell survives when it has the attribute marker 0x10000 or the bit 0x2000.
        // processOrders ORs 0x2000 into characters written after a set buffer address into a
        // protected field, so those characters stay while other data cells are zeroed.
        if((cells[loop] & 0x12000) == 0)
        {
          cells[loop] = 0;
        }
      }
    }

    cursor = 0;
    bufferAddr = 0;
  }


  /**
   * Set the modified flag on a cell and on the attribute of its field.
   * @param addr the position of a cell from the field.
   */
  private void markFieldRun(int addr)
  {
    /* loop in the buffer */
    int startAddr = addr, loop = 1;

    /* no attribute on the addr position */
    if(addr < 0 || addr >= bufferSize)
    {
      // Out-of-range addresses are ignored rather than wrapped.
      return ;
    }

    /* unused position */
    if((cells[addr] & 0xff) == 0)
    {
      // A cell whose character byte is 0 is left unmarked. For that reason the editing actions
      // call this before they clear a cell, not after, so the old non-empty character still
      // counts.
      return ;
    }

    /* mark as modified */
    cells[addr] |= 0x100;

    // Walks backwards, wrapping from 0 to bufferSize - 1, until it meets the field attribute, and
    // sets 0x100 on it as well. buildReadBuffer's modified-field read sends only fields whose
    // attribute carries 0x100. For example, typing at 15 in a field whose attribute is at 9 marks
    // both cell 15 and cell 9.
    do
    {
      /* attribute detected */
      if((cells[addr] & 0x10000) != 0)
      {
        loop = 0;

        cells[addr] |= 0x100;
      }

      if(--addr < 0)
      {
        addr = bufferSize - 1;
      }

      /* full loop */
      if(addr == startAddr)
      {
        // Back at the start without meeting an attribute means the screen is unformatted, so only
        // the cell itself stays marked.
        loop = 0;
      }
    }
    while(loop != 0);
  }

  /**
   * Check if the cell is part of a protected field.
   * @param addr the addr on the buffer.
   * @return true if the field is protected.
   */
  private boolean isProtected(int addr)
  {
    /* loop in the buffer */
    int startAddr = addr;

    /* no attribute on the addr position */
    if(addr < 0 || addr >= bufferSize)
    {
      // An out-of-range address counts as unprotected.
      return false;
    }

    // Checks addr itself first, so an attribute position reports its own protection bit; otherwise
    // the nearest attribute before it decides, wrapping past 0. For example, with an attribute
    // carrying 0x2000 at 100 and no other attribute up to 150, isProtected(150) is true. With no
    // attribute anywhere the walk returns false, so every cell of an unformatted screen counts as
    // unprotected.
    do
    {
      /* attribute detected */
      if((cells[addr] & 0x10000) != 0)
      {
        /* inside of a protected field */
        if((cells[addr] & 0x2000) == 0)
        {
          return false;
        }

        return true;
      }

      if(--addr < 0)
      {
        addr = bufferSize - 1;
      }
    }
    while(addr != startAddr);
    return false;
  }

  /**
   * Set the cell extended attribute.
   * @param type the attribute type.
   * @param param the attribute value.
   * @param newValue true if the cell is reset first.
   */
  private void setAttribute(final int type,
                            final int param,
                            final boolean newValue)
  {
    // Applies one type/value pair of a start field extended or modify field order to the cell at
    // bufferAddr. attrParam starts as the raw value and is replaced by the bits for that type, and
    // the OR at the end applies it. With newValue the cell is zeroed first and the reset marker
    // 0x1000000 is cleared from currentAttr.
    int attrParam = param;

    if(newValue)
    {
      cells[bufferAddr] = 0;
      currentAttr &= 0xfeffffff;
    }

    /* parse the attribute component */
    switch(type)
    {
      /* extended highlighting */
      case 0x41:
        switch(param)
        {
          /* reset the highlighting bits */
          case 0:
            // Value 0 keeps only the low 17 bits (character, attribute byte and attribute marker),
            // dropping highlight, color and higher flags. attrParam stays 0, so nothing is ORed
            // back.
            cells[bufferAddr] &= 0x1ffff;
            break;

          case 0xf1:
            // 0xF1, 0xF2 and 0xF4 become the separate bits 0x20000, 0x40000 and 0x80000. Set
            // attribute puts the same bits into currentAttr, and refreshView and buildReadBuffer
            // test them.
            attrParam = 0x00020000;
            break;

          case 0xf2:
            attrParam = 0x00040000;
            break;

          case 0xf4:
            attrParam = 0x00080000;
            break;
        }
        break;

      /* extended color */
      case 0x42:
        // The old color bits are cleared first so two colors never combine. Only the low three
        // bits of the value are kept, in bits 20 to 22; for example, 0xF2 gives 2 << 20 =
        // 0x200000.
        cells[bufferAddr] &= 0xff8fffff;
        attrParam = (attrParam & 0x07) << 20;
        break;

      /* field attribute */
      case 0xc0:
        // Replaces the attribute byte in bits 8 to 15 and adds 0x10000, turning the cell into a
        // field attribute; for example, param 0x60 yields 0x16000.
        cells[bufferAddr] &= 0xffff00ff;
        attrParam = 0x00010000 + (param << 8);
        break;

      default:
        // Unknown types change nothing more, although with newValue the cell has already been
        // zeroed.
        return;
    }

    /* set new extended attribute */
    cells[bufferAddr] |= attrParam;
  }

  /**
   * Move the address to the next position.
   * @param addr not used; the address always moves by one position.
   */
  private void advance(final int addr)
  {
    // The loop body runs once, so bufferAddr moves exactly one cell, wrapping from bufferSize - 1
    // to 0. The argument is never read.
    int loop;

    for(loop = 0; loop <= 0; loop++)
    {
      if(++bufferAddr >= bufferSize)
      {
        bufferAddr = 0;
      }
    }

    return;
  }


  /**
   * Create a status line prefix string for the view.
   * @return the status line prefix.
   */
  public final String statusPrefix()
  {
    /* status string */
    String statusLine = "";

    // The checks run in priority order (input disabled, then numeric error, then protected error),
    // so at most one of them contributes.
    if(!inputEnabled)
    {
      statusLine = statusLine.concat("");
    }
    else if(numericError)
    {
      statusLine = statusLine.concat("");
    }
    else if(protectedError)
    {
      statusLine = statusLine.concat("");
    }
    else
    {
      statusLine = statusLine.concat("  ");
    }

    // parseError is cleared once it is read here, so a parse error affects only the next prefix
    // built.
    if(parseError)
    {
      statusLine = statusLine.concat("");
      parseError = false;
    }

    /* return the complete status string */
    return statusLine;
  }


  /**
   * Create the insert mode indicator for the status line.
   * @return the insert mode indicator.
   */
  public final String insertPrefix()
  {
    String statusLine = "";

    if(insertMode)
    {
      statusLine = statusLine.concat("");
    }

    /* return the complete status string */
    return statusLine;
  }


  /**
   * Create a status line suffix string for the view.
   * @return the status line suffix.
   */
  public final String statusSuffix()
  {
    String statusLine = "";

    // A null statusText yields an empty suffix, so callers never receive null.
    if(statusText != null)
    {
      statusLine = statusLine.concat(statusText);
    }

    /* return the complete status string */
    return statusLine;
  }


  /**
   * Process the orders of a write command.
   * @param data the 3270 command data.
   * @param offset the first data position.
   * @param length the last data position.
   */
  private void processOrders(final String data,
                             final int offset,
                             final int length)
  {
    // Parses one write data stream from offset to length, both inclusive. The byte at offset is
    // the write control character; every later byte is either an order, which consumes its own
    // parameter bytes, or a data byte that putChar stores at bufferAddr. Each order advances loop
    // by its exact size, so a wrong size would misread everything after it. Malformed orders set
    // parseError and end the write.
    int loop, index, tAddr, attrIndex;
    char command, action;

    // currentAttr holds set attribute state only within one write, so it is cleared and attributes
    // from an earlier command do not carry into this one.
    currentAttr = 0;

    /* no control character */
    if(offset > length || offset >= data.length())
    {
      // Without even a control character there is nothing to act on.
      return;
    }

    command = data.charAt(offset);

    /* restore the keyboard */
    if((command & 0x02) == 0x2)
    {
      // Control character bit 0x02 re-enables keyboard input.
      inputEnabled = true;
    }

    /* reset the MDT flags */
    if((command & 0x01) == 0x1)
    {
      // Bit 0x01 clears the modified flag 0x100 on attribute cells only. Data cells keep their own
      // 0x100 bits, which only the unformatted read layout examines.
      for(loop = 0; loop < bufferSize; loop++)
      {
        if((cells[loop] & 0x10000) != 0)
        {
          cells[loop] &= ~0x100;
        }
      }
    }

    /* no action applied to the buffer (usually reset the MDT marks) */
    if(offset + 1 > length)
    {
      // Only a control character was sent, so the flag changes above are the whole effect.
      return;
    }

    if(data.charAt(offset + 1) != 0x11)
    {
      // Unless the first order is a set buffer address, writing starts at the cursor position.
      bufferAddr = cursor;
    }

    for(loop = offset + 1; loop <= length;)
    {
      action = data.charAt(loop);

      switch(action)
      {
        /* start field */
        case 0x1d:
          // Start field needs one attribute byte after the order.
          if(loop + 1 > length)
          {
            parseError = true;
            return;
          }

          // The attribute byte replaces the whole cell, so any character and extended bits there
          // are lost; attribute 0x60, for example, gives cell 0x16000 with character byte 0.
          command = data.charAt(loop + 1);

          /* set the field attribute */
          cells[bufferAddr] = command << 8 | 0x10000;

          if(++bufferAddr >= bufferSize)
          {
            bufferAddr = 0;
          }

          // orderState records that the last step positioned the address, which decides how a
          // following program tab behaves.
          orderState = stateSetAddr;

          /* increase the data pointer */
          loop = loop + 2;
          break;

        /* insert cursor */
        case 0x13:
          // Insert cursor moves the cursor to the current write address without writing anything,
          // and it takes no parameter bytes.
          orderState = stateSetAddr;
          cursor = bufferAddr;
          loop++;
          break;

        /* program tab */
        case 0x05:
          // Because && binds tighter than ||, the tab jumps directly when the address is on an
          // unprotected attribute or follows an addressing order. Otherwise it first clears data
          // cells from the address up to the next attribute or the buffer end, then jumps to the
          // next unprotected field.
          if((cells[bufferAddr] & 0x10000) == 0x10000
              && (cells[bufferAddr] & 0x2000) == 0
              || orderState == stateSetAddr
              || orderState == stateInsert)
          {
            bufferAddr = findUnprotectedField(bufferAddr);
            orderState = stateInsert;
          }
          else
          {
            orderState = stateInsert;

            /* clear up to the next field attribute */
            for(index = bufferAddr;
                index < bufferSize && (cells[index] & 0x10000) == 0;
                index++)
            {
              cells[index] = 0;
            }

            // findUnprotectedField returns 0 when no unprotected attribute lies between the
            // address and the buffer end, and that outcome is recorded as stateDone.
            bufferAddr = findUnprotectedField(bufferAddr);
            if(bufferAddr == 0)
            {
              orderState = stateDone;
            }
          }

          loop++;
          break;

        /* graphic escape: draw a vertical or a horizontal line */
        case 0x08:
          if(loop + 1 > length)
          {
            parseError = true;
            return;
          }

          // A graphic escape takes one parameter byte: 0x85 draws '|' and any other value draws
          // '-'. Both are encoded through the current code page and combined with currentAttr.
          if(data.charAt(loop + 1) == 0x85)
          {
            cells[bufferAddr] = toEbcdic('|') | currentAttr;
          }
          else
          {
            cells[bufferAddr] = toEbcdic('-') | currentAttr;
          }

          if(++bufferAddr >= bufferSize)
          {
            bufferAddr = 0;
          }

          loop = loop + 2;
          break;

        /* set buffer addr */
        case 0x11:
          // Set buffer address needs two address bytes after the order.
          if(loop + 2 > length)
          {
            parseError = true;
            return;
          }

          /* set new addr */
          if((tAddr =
                    decodeAddress(data.charAt(loop + 1),
                                  data.charAt(loop + 2))) < bufferSize)
          {
            bufferAddr = tAddr;

            /* increase the data pointer */
            loop = loop + 3;

            // An address inside a protected field tags the following characters with 0x2000
            // through currentAttr, which is what lets eraseCells keep them during erase all
            // unprotected.
            if(isProtected(tAddr))
            {
              currentAttr |= 0x2000;
            }

            orderState = stateSetAddr;
          }
          else
          {
            // An address beyond the buffer abandons the rest of the write.
            parseError = true;
            return;
          }
          break;

        /* erase unprotected up to an addr */
        case 0x12:
          if(loop + 2 > length)
          {
            parseError = true;
            return;
          }

          // Erase unprotected to address clears data cells outside protected fields from
          // bufferAddr up to, but not including, tAddr, wrapping past the end. Attribute cells
          // always stay, and bufferAddr ends at tAddr.
          if((tAddr =
                    decodeAddress(data.charAt(loop + 1),
                                  data.charAt(loop + 2))) >= bufferSize)
          {
            parseError = true;
            return;
          }

          if(tAddr == bufferAddr)
          {
            // Equal start and end addresses clear unprotected data in the whole buffer.
            for(index = 0; index < bufferSize; index++)
            {
              if((cells[index] & 0x10000) == 0 && !isProtected(index))
              {
                cells[index] = 0;
              }
            }
          }
          else
          {
            index = bufferAddr;

            while(tAddr != index)
            {
              if((cells[index] & 0x10000) == 0 && !isProtected(index))
              {
                cells[index] = 0;
              }

              index++;
              if(index >= bufferSize)
              {
                index = 0;
              }
            }
            bufferAddr = tAddr;
          }

          /* increase the data pointer */
          loop = loop + 3;
          orderState = stateSetAddr;
          break;

        /* repeat n chars */
        case 0x3c:
          // Repeat to address needs two address bytes and one character byte, so the order spans
          // four bytes.
          if(loop + 3 > length)
          {
            parseError = true;
            return;
          }

          /* set new addr */
          if((tAddr =
                    decodeAddress(data.charAt(loop + 1),
                                  data.charAt(loop + 2))) >= bufferSize)
          {
            // Unlike the other orders, an out-of-range address flags parseError but is wrapped
            // with modulo, and the repeat still runs; for example, 2000 on a 1920-cell buffer
            // becomes 80.
            parseError = true;
            tAddr %= bufferSize;
          }

          char repeat;

          // Like ordinary data bytes in putChar, the repeated byte is stored raw and decoded only
          // when refreshView draws it; a byte of 8 is stored as '`' instead.
          repeat = data.charAt(loop + 3);

          if((repeat & 0xff) == 8)
          {
            repeat = '`';
          }

          // Equal addresses fill every cell, attribute cells included.
          if(tAddr == bufferAddr)
          {
            for(index = 0; index < bufferSize; index++)
            {
              cells[index] = repeat | currentAttr;
            }
          }
          else
          {
            index = bufferAddr;

            while(tAddr != index)
            {
              cells[index] = repeat | currentAttr;

              index++;
              if(index >= bufferSize)
              {
                index = 0;
              }
            }
            bufferAddr = tAddr;
          }

          /* increase the data pointer */
          loop = loop + 4;
          orderState = stateSetAddr;
          break;

        /* start field extended */
        case 0x29:
          // The byte after start field extended counts type/value pairs, so the order spans 2 + 2
          // * count bytes. For example, count 2 with pairs C0 xx and 41 F2 spans 6 bytes, sets
          // attribute byte xx and adds the highlight bit 0x40000.
          if(loop + 1 > length)
          {
            parseError = true;
            return;
          }

          command = data.charAt(loop + 1);

          if(loop + 1 + 2 * command > length)
          {
            // A truncated pair list ends the write without setting parseError.
            return;
          }

          if(command == 0)
          {
            // A count of 0 still creates a field attribute, with attribute byte 0.
            setAttribute(0xc0, 0, true);
          }
          else
          {
            // The first pair resets the cell, so no old content survives; the later pairs only add
            // bits.
            setAttribute(data.charAt(loop + 2),
                         data.charAt(loop + 2 + 1),
                         true);
          }

          for(attrIndex = 1; attrIndex < command; attrIndex++)
          {
            setAttribute(data.charAt(loop + 2 + 2 * attrIndex),
                         data.charAt(loop + 2 + 2 * attrIndex + 1),
                         false);
          }

          /* increase the data pointer */
          loop = loop + 2 + (command << 1);

          /* mark as an extended field attribute */
          cells[bufferAddr] |= 0x810000;
          // The OR with 0x810000 before this call sets both the attribute marker and 0x800000, so
          // the cell is an attribute even when no pair had type 0xC0, and buildReadBuffer answers
          // it with start field extended. Writing then continues after the attribute.
          advance(1);

          orderState = stateSetAddr;
          break;

        /* modify field */
        case 0x2c:
          if(loop + 1 > length)
          {
            parseError = true;
            return;
          }

          command = data.charAt(loop + 1);

          if(loop + 1 + 2 * command > length)
          {
            return;
          }

          // Modify field applies only when the address is on an attribute; otherwise the rest of
          // the write is dropped.
          if((cells[bufferAddr] & 0x10000) == 0)
          {
            return;
          }

          // Pair i sits at loop + 2 + 2 * i, after the order and count bytes. No pair resets the
          // cell, so bits outside those a pair replaces remain.
          for(attrIndex = 0; attrIndex < command; attrIndex++)
          {
            setAttribute(data.charAt(loop + 1 + 2 * attrIndex + 1),
                         data.charAt(loop + 1 + 2 * attrIndex + 1 + 1),
                         false);
          }

          /* increase the data pointer */
          loop = loop + 2 + (command << 1);

          orderState = stateSetAddr;

          advance(1);
          break;

        /* set attribute */
        case 0x28:
          // Set attribute takes a type and a value and changes currentAttr, which every later data
          // byte of this write is ORed with; no field attribute is created.
          if(loop + 2 > length)
          {
            parseError = true;
            return;
          }

          char attr, value;

          attr = data.charAt(loop + 1);
          value = data.charAt(loop + 2);

          switch(attr)
          {
            /* reset all attributes */
            case 0 :
              // Type 0 strips the current cell back to its character byte and leaves currentAttr
              // holding only the reset marker 0x1000000. refreshView uses that marker to end
              // highlighting inherited from earlier cells.
              cells[bufferAddr] &= 0xff;
              currentAttr = 0x01000000;
              break;

            /* extended highlighting */
            case 0x41 :
              switch(value)
              {
                /* reset the highlighting bits */
                case 0 :
                  // Value 0 clears the three highlight bits and sets the reset marker. A real
                  // highlight value clears the marker, so refreshView does not switch the
                  // highlight off at that cell.
                  currentAttr &= 0xfff1ffff;
                  currentAttr |= 0x01000000;
                  break;

                case 0xf1 :
                  currentAttr |= 0x20000;
                  currentAttr &= 0xfeffffff;
                  break;

                case 0xf2 :
                  currentAttr |= 0x40000;
                  currentAttr &= 0xfeffffff;
                  break;

                case 0xf4 :
                  currentAttr |= 0x80000;
                  currentAttr &= 0xfeffffff;
                  break;

                default:
                  break;
              }
              break;

            /* extended color */
            case 0x42 :
              // The new color replaces the previous color bits; value 0 also sets 0x2000000.
              currentAttr &= 0xff8fffff;
              currentAttr |= ((value & 0x07) << 20);

              if(value == 0)
              {
                currentAttr |= 0x02000000;
              }
              break;

            /* field attribute */
            case 0xc0 :
              // Type 0xC0 turns the current cell into a field attribute without moving the
              // address, unlike start field.
              cells[bufferAddr] = (value << 8) + 0x10000;
              break;

            default:
              break;
          }

          /* increase the data pointer */
          loop = loop + 3;
          orderState = stateSetAddr;
          break;

        /* default state */
        default:
          // Any byte that is not one of the listed orders is data, which putChar stores before
          // advancing.
          orderState = stateNone;

          /* store the value */
          putChar(action);

          /* increase the data pointer */
          loop++;
          break;
      }
    }

    return;
  }


  /**
   * Put a character on the screen.
   * @param value the character value.
   */
  private void putChar(int value)
  {
    // Stores one data byte at bufferAddr together with currentAttr and advances, wrapping at the
    // end.
    switch(value)
    {
      /* new line character */
      case 0x15:
        // 0x15 moves to the first column of the next row; with 80 columns, for example, address 85
        // becomes 165 and then 160. Past the last row the address wraps to 0.
        bufferAddr += columns;
        bufferAddr = (bufferAddr / columns) * columns;
        if(bufferAddr >= bufferSize)
        {
          bufferAddr = 0;
          return;
        }
        break;

      case 8:
        // A byte of 8 falls through to the default branch and is stored as 0x60.
        value = 0x60;

      /* standard character */
      default:
        cells[bufferAddr] = value | currentAttr;
        if(++bufferAddr >= bufferSize)
        {
          bufferAddr = 0;
        }
        break;
    }
  }


  /**
   * Build the inbound read buffer.
   * @param readAid the AID sent with the buffer.
   */
  private void buildReadBuffer(int readAid)
  {
    // Builds the bytes answered to a read command, or sent with an AID, into outputData and sets
    // dataReady for readOutput. bufferMode picks the layout: 0 for modified characters of an
    // unformatted screen, 1 for the whole buffer with field orders, 2 and 3 for the modified
    // fields. stream holds one int per byte and is cut to size at the end, where the cast keeps
    // the low 8 bits of each entry.
    int lastAttr = 0, limit, size, loop, addr, startAddr, cell, code, highlight;
    int stream[];
    boolean scan;

    if(host.outputSuspended || host.sscpLuData)
    {
      // Nothing is built while output is suspended or host.sscpLuData is set, and dataReady keeps
      // its previous value.
      return;
    }

    // Twice the buffer size leaves room for the field orders. Most appends stop advancing at
    // limit, so an oversized answer overwrites its last slot instead of running past the array,
    // which has limit + 1 entries.
    limit = 2 * bufferSize;
    stream = new int[limit + 1];

    // Sending input ends insert mode.
    insertMode = false;

    /* select the read mode */
    if(bufferMode == 0)
    {
      // Without a mode preset by a read command, a formatted screen or any of the AIDs 107 to 110
      // selects the modified-field layout. Mode 0 remains only for an unformatted screen with
      // another AID; for example, AID 125 on a screen without any attribute stays in mode 0.
      if(readAid != 107 && readAid != 108 && readAid != 109 && readAid != 110)
      {
        for(loop = 0; loop < bufferSize && (cells[loop] & 0x10000) == 0; loop++)
        {
        }

        if(loop != bufferSize)
        {
          bufferMode = 2;
        }
      }
      else
      {
        bufferMode = 2;
      }
    }

    switch(bufferMode)
    {
      /* modified characters of an unformatted screen */
      case 0:
        // The unformatted layout is the AID, two cursor address bytes, then every non-empty
        // character whose cell carries 0x100.
        stream[0] = readAid;
        code = encodeAddress(cursor);
        stream[1] = code >> 8;
        stream[2] = code & 0xff;
        size = 3;

        for(loop = 0; loop < bufferSize; loop++)
        {
          cell = cells[loop];

          if((cell & 0x100) != 0 && (cell & 0xff) != 0)
          {
            stream[size++] = cell & 0xff;
          }
        }
        break;

      /* the whole buffer */
      case 1:
        // The whole-buffer layout sends aidCode, the AID of the last sendAid, not the argument,
        // which processInput passes as 0x60.
        stream[0] = aidCode;
        code = encodeAddress(cursor);
        stream[1] = code >> 8;
        stream[2] = code & 0xff;
        size = 3;

        for(loop = 0; loop < bufferSize; loop++)
        {
          cell = cells[loop];

          if((cell & 0x10000) != 0)
          {
            // An attribute goes out in extended form only when start field extended created it and
            // extendedHighlight is on. That form is 0x29 with a count of 3 and three pairs: 0xC0
            // with the attribute byte, 0x41 with the highlight, and 0x42 with the color.
            if((cell & 0x800000) != 0 && extendedHighlight)
            {
              /* start field extended */
              stream[size] = 0x29;
              if(size < limit)
              {
                size++;
              }

              stream[size] = 3;
              if(size < limit)
              {
                size++;
              }

              stream[size] = 0xc0;
              if(size < limit)
              {
                size++;
              }

              stream[size] = cell >> 8 & 0xff;
              if(size < limit)
              {
                size++;
              }

              stream[size] = 0x41;
              if(size < limit)
              {
                size++;
              }

              // The highlight bits become 1, 2 and 4 and gain 240 when any is set; 0x40000, for
              // example, gives 2 and is sent as 242 (0xF2), which setAttribute maps back to
              // 0x40000. No highlight is sent as 0.
              highlight = 0;

              if((cell & 0x20000) != 0)
              {
                highlight = 1;
              }

              if((cell & 0x40000) != 0)
              {
                highlight |= 2;
              }

              if((cell & 0x80000) != 0)
              {
                highlight |= 4;
              }

              if(highlight > 0)
              {
                highlight += 240;
              }

              stream[size] = highlight;
              if(size < limit)
              {
                size++;
              }

              stream[size] = 0x42;
              if(size < limit)
              {
                size++;
              }

              // The color is sent as 240 plus the three color bits, so color 2 goes out as 0xF2.
              stream[size] = 240 + (cell >> 20 & 7);
              if(size < limit)
              {
                size++;
              }
            }
            else
            {
              /* start field */
              stream[size] = 0x1d;
              if(size < limit)
              {
                size++;
              }

              // A plain attribute goes out as start field followed by the attribute byte taken
              // from bits 8 to 15.
              stream[size] = cell >> 8 & 0xff;
              if(size < limit)
              {
                size++;
              }
            }
          }
          else
          {
            // Data cells contribute their character byte even when it is 0.
            stream[size] = cells[loop] & 0xff;
            if(size < limit)
            {
              size++;
            }
          }
        }
        break;

      /* modified fields */
      default:
        // Modified-field answers start with the AID. For AIDs 107 to 110, unless this is mode 3,
        // the AID byte is all that is sent.
        stream[0] = readAid;
        size = 1;

        if(readAid != 107 && readAid != 108 && readAid != 109 && readAid != 110
            || bufferMode == 3)
        {
          code = encodeAddress(cursor);
          stream[1] = code >> 8;
          stream[2] = code & 0xff;
          size = 3;

          // Finds the first attribute, which is also where the field walk below stops after one
          // circle.
          for(addr = 0; addr < bufferSize && (cells[addr] & 0x10000) == 0; addr++)
          {
          }

          /* unformatted screen */
          if(addr == bufferSize)
          {
            // Without fields, every non-empty cell is sent whatever its modified flag. The whole
            // int is stored, and the final byte cast keeps only the character.
            for(loop = 0; loop < bufferSize; loop++)
            {
              cell = cells[loop];

              if((cell & 0xff) != 0)
              {
                stream[size++] = cell;
              }
            }
            break;
          }

          // Walks field by field from the first attribute, wrapping, until the walk returns to it.
          startAddr = addr;
          scan = true;

          while(scan)
          {
            // A modified attribute produces 0x11 and the encoded address of the field's first data
            // cell, then that field's non-empty characters up to the next attribute.
            if((cells[addr] & 0x100) != 0)
            {
              /* set buffer addr of the modified field */
              stream[size] = 0x11;
              if(size < limit)
              {
                size++;
              }

              addr++;
              if(addr >= bufferSize)
              {
                addr = 0;
              }

              // A field whose first data cell is 80, for example, is addressed as 0xC1 0x50.
              code = encodeAddress(addr);

              stream[size] = code >> 8;
              if(size < limit)
              {
                size++;
              }

              stream[size] = code & 0xff;
              if(size < limit)
              {
                size++;
              }

              while(addr != startAddr && (cells[addr] & 0x10000) == 0)
              {
                cell = cells[addr];

                // With extended color or highlighting on, a change in those bits inserts a 0x28
                // order before the character. lastAttr holds the bits last sent and starts at 0,
                // so cells without color or highlight emit no order.
                if(extendedColor && (cell & 0x700000) != lastAttr)
                {
                  lastAttr = cell & 0x700000;

                  stream[size] = 0x28;
                  if(size < limit)
                  {
                    size++;
                  }

                  stream[size] = 0x42;
                  if(size < limit)
                  {
                    size++;
                  }

                  stream[size] = (lastAttr >> 20 & 7) + 240;
                  if(size < limit)
                  {
                    size++;
                  }
                }

                if(extendedHighlight && (cell & 0xe0000) != lastAttr)
                {
                  lastAttr = cell & 0xe0000;

                  stream[size] = 0x28;
                  if(size < limit)
                  {
                    size++;
                  }

                  stream[size] = 0x41;
                  if(size < limit)
                  {
                    size++;
                  }

                  // The highlight bits shifted down by 17 give 1, 2 or 4, and 240 is added when
                  // the result is not 0, as in the whole-buffer layout.
                  stream[size] = lastAttr >> 17;
                  if(stream[size] > 0)
                  {
                    stream[size] += 240;
                  }
                  if(size < limit)
                  {
                    size++;
                  }
                }

                if((cell & 0xff) != 0)
                {
                  stream[size] = cell;
                  if(size < limit)
                  {
                    size++;
                  }
                }

                addr++;
                if(addr >= bufferSize)
                {
                  addr = 0;
                }
              }

              // The walk inside the field ran all the way back to the first attribute, so every
              // field has been seen.
              if(startAddr == addr)
              {
                scan = false;
              }
              continue;
            }

            /* skip to the next field attribute */
            addr++;
            if(addr >= bufferSize)
            {
              addr = 0;
            }

            // Unmodified fields are skipped to the next attribute; this loop always ends because
            // startAddr itself is an attribute.
            while((cells[addr] & 0x10000) == 0)
            {
              addr++;
              if(addr >= bufferSize)
              {
                addr = 0;
              }
            }

            if(startAddr == addr)
            {
              scan = false;
            }
          }
        }
        break;
    }

    // The answer is copied into a byte array of the exact size. dataReady lets readOutput hand it
    // out, and bufferMode is cleared so the next AID chooses its layout again.
    outputData = new byte[size];

    for(loop = 0; loop < size; loop++)
    {
      outputData[loop] = (byte) stream[loop];
    }

    dataReady = true;
    bufferMode = 0;
  }


  /**
   * Decode a buffer address.
   * @param high the first address byte.
   * @param low the second address byte.
   * @return the buffer address.
   */
  private static int decodeAddress(int high, int low)
  {
    // When the top two bits of the first byte are clear, the two bytes form a 14-bit binary
    // address. Otherwise each byte contributes its low six bits; 0xC1 0x50, for example, gives 1
    // << 6 | 16 = 80, the first cell of row 2 on an 80-column screen.
    if((high & 0xc0) == 0)
    {
      return high << 8 | low & 0xff;
    }

    return (high & 0x3f) << 6 | low & 0x3f;
  }


  /**
   * Encode six address bits as one address byte.
   * @param value the address bits.
   * @return the address byte.
   */
  private static int toAddressCode(int value)
  {
    // Turns six address bits into one byte. Bits whose low nibble is 1 to 9 get 0xC0 added and the
    // others 0x40, except that 33 becomes 97 and 48 becomes 240; for example, 1 becomes 0xC1, 16
    // becomes 0x50 and 0 becomes 0x40. Every result has one of its top two bits set and keeps the
    // six bits under mask 0x3F, so decodeAddress always takes its six-bit path back.
    int bits;

    if((bits = value & 0x3f) == 33)
    {
      return 97;
    }

    if(bits == 48)
    {
      return 240;
    }

    if((bits & 0xf) > 0 && (bits & 0xf) <= 9)
    {
      return bits | 0xc0;
    }

    return bits | 0x40;
  }


  /**
   * Encode a buffer address as two address bytes.
   * @param addr the buffer address.
   * @return the two address bytes.
   */
  private int encodeAddress(int addr)
  {
    // Only twelve address bits are encoded, six per byte, with the high byte shifted above the low
    // one; for example, 80 gives 0xC150.
    int low = toAddressCode(addr);
    int high;

    return ((high = toAddressCode(addr >> 6)) << 8) + low;
  }


  /**
   * Process a 3270 command from the host.
   * @param data the command data.
   * @return true if inbound data is ready.
   */
  public final boolean processInput(final String data)
  {
    // Dispatches on the command byte at the start of one host message. Write-type commands hand
    // the rest of the message to processOrders and end parsing, while read commands build their
    // answer and go on with the next byte. A byte that is no command turns the rest of the message
    // into plain data. Afterwards the view is redrawn and input enabled, and the result tells the
    // caller whether readOutput has data.
    statusText = "";

    boolean parsing = true;
    int length;
    // last is the inclusive end index that processOrders expects.
    int last = (length = data.length()) - 1;

    // Each message starts with parseError clear.
    parseError = false;

    int index = 0;

    while(index < length && parsing)
    {
      switch(data.charAt(index) & 0xff)
      {
        /* write */
        case 0x01:
        case 0xf1:
          processOrders(data, index + 1, last);
          parsing = false;
          continue;

        /* read buffer */
        case 0x02:
        case 0xf2:
          // Read buffer forces the whole-buffer layout, which sends aidCode rather than this
          // argument.
          bufferMode = 1;
          buildReadBuffer(0x60);
          index++;
          continue;

        /* erase/write */
        case 0x05:
        case 0xf5:
          // Erase/write returns to 24 rows if the alternate size is active, which reallocates
          // cells, and then clears every cell, attributes included.
          if(altMode)
          {
            altMode = false;
            setRows(24);
          }

          eraseCells(true, bufferSize);

          // Bit 0x40 of the control byte after the command switches extended color and
          // highlighting off for later answers.
          if(index + 1 < length && (data.charAt(index + 1) & 0x40) == 0x40)
          {
            extendedColor = false;
            extendedHighlight = false;
          }

          processOrders(data, index + 1, last);
          parsing = false;
          continue;

        /* read modified */
        case 0x06:
        case 0xf6:
          bufferMode = 2;
          buildReadBuffer(0x60);
          // Input is enabled after a read modified so that typing works again.
          inputEnabled = true;
          index++;
          continue;

        /* erase/write alternate */
        case 0x0d:
        case 0x7e:
          // The alternate size is entered only when it differs from 24 rows; with defaultRows at
          // 24 this command behaves like erase/write.
          if(!altMode && defaultRows != 24)
          {
            altMode = true;
            setRows(defaultRows);
          }

          eraseCells(true, bufferSize);

          if(index + 1 < length && (data.charAt(index + 1) & 0x40) == 0x40)
          {
            extendedColor = false;
            extendedHighlight = false;
          }

          processOrders(data, index + 1, last);
          parsing = false;
          continue;

        /* erase all unprotected */
        case 0x0f:
        case 0x6f:
          // Erase all unprotected keeps attribute cells and characters tagged 0x2000. It carries
          // no orders, so parsing ends here.
          eraseCells(false, bufferSize);
          cursor = 0;
          parsing = false;
          continue;

        /* write structured field */
        case 0x11:
        case 0xf3:
        {
          int sfLength;

          // Each structured field starts with a two-byte length that counts the whole field,
          // followed by its ID at offset 2, so sfOffset jumps by sfLength to the next field; a
          // 5-byte field at index 1, for example, puts the next at index 6. The loop needs three
          // bytes left to read a header.
          fields:
          for(int sfOffset = index + 1; sfOffset < length - 2; sfOffset += sfLength)
          {
            sfLength = (data.charAt(sfOffset) << 8) + data.charAt(sfOffset + 1);

            switch(data.charAt(sfOffset + 2))
            {
              /* read partition: send the stored reply */
              case 0x01:
              {
                /* query reply: summary, usable area, implicit partition, color, highlighting */
                String reply = "\210\000\011\201\200\200\201\246\206\207\000\027\201\201\001\000\000\120\000\030\001\000\012\002\345\000\002\000\157\011\014\007\200\000\021\201\246\000\000\013\001\000\000\120\000\030\000\120\000\030\000\026\201\206\000\010\000\364\361\361\362\362\363\363\364\364\365\365\366\366\367\367\000\015\201\207\004\000\360\361\361\362\362\364\364";
                String altReply = "\210\000\011\201\200\200\201\246\206\207\000\027\201\201\001\000\000\120\000\040\001\000\012\002\345\000\002\000\157\011\014\012\000\000\021\201\246\000\000\013\001\000\000\120\000\030\000\120\000\040\000\026\201\206\000\010\000\364\361\361\362\362\363\363\364\364\365\365\366\366\367\367\000\015\201\207\004\000\360\361\361\362\362\364\364";

                // Read partition answers with one of two fixed replies, chosen by whether the
                // alternate size is 24 rows. The bytes go straight into outputData with dataReady
                // set, without buildReadBuffer.
                if(defaultRows == 24)
                {
                  outputData = new byte[reply.length()];

                  for(int loop = 0; loop < reply.length(); loop++)
                  {
                    // Each character of the reply string holds one byte value, and the mask keeps
                    // it within a byte.
                    int value = reply.charAt(loop) & 0xff;
                    outputData[loop] = (byte) value;
                  }

                  dataReady = true;
                  break;
                }

                outputData = new byte[altReply.length()];

                for(int loop = 0; loop < altReply.length(); loop++)
                {
                  int value = altReply.charAt(loop) & 0xff;
                  outputData[loop] = (byte) value;
                }

                dataReady = true;
                break;
              }

              /* erase/reset */
              case 0x03:
                // Erase/reset reads a flag byte at offset 3: bit 0x80 selects the alternate size
                // and anything else the 24-row size. The buffer is cleared in both cases.
                if(sfOffset + 3 > last)
                {
                  parseError = true;
                  break fields;
                }

                if((data.charAt(sfOffset + 3) & 0x80) == 0x80)
                {
                  if(!altMode && defaultRows != 24)
                  {
                    altMode = true;
                    setRows(defaultRows);
                  }
                }
                else if(altMode)
                {
                  altMode = false;
                  setRows(24);
                }

                eraseCells(true, bufferSize);
                break;

              /* set reply mode */
              case 0x09:
              {
                // Set reply mode reads the mode at offset 4. Mode 0 turns extended color and
                // highlighting off and mode 1 turns both on. Mode 2 reads attribute types from
                // offset 5 up to the field length, where 'A' (0x41) enables highlighting and 'B'
                // (0x42) enables color, the type codes setAttribute uses; it only turns flags on.
                if(sfOffset + 4 > last)
                {
                  parseError = true;
                  break fields;
                }

                switch(data.charAt(sfOffset + 4))
                {
                  case 0x00:
                    extendedColor = false;
                    extendedHighlight = false;
                    break;

                  case 0x01:
                    extendedColor = true;
                    extendedHighlight = true;
                    break;

                  case 0x02:
                    for(int attr = 5; attr < sfLength && attr + sfOffset <= last; attr++)
                    {
                      switch(data.charAt(attr + sfOffset))
                      {
                        case 'A':
                          extendedHighlight = true;
                          break;

                        case 'B':
                          extendedColor = true;
                          break;

                        default:
                          break;
                      }
                    }
                    break;

                  default:
                    break;
                }
                break;
              }

              /* outbound 3270 data */
              case 0x40:
              {
                // Outbound data needs a command byte at offset 4 and must fit in the message.
                // sfEnd is the last byte of this field, so processOrders stops at the field
                // boundary instead of at the message end.
                if(sfOffset + 5 > last)
                {
                  parseError = true;
                  break fields;
                }

                if(sfOffset + sfLength - 1 > last)
                {
                  parseError = true;
                  break fields;
                }

                int sfEnd = sfOffset + sfLength - 1;
                int commandIndex = sfOffset + 4;

                // The embedded command is handled like the top-level command with the same code.
                switch(data.charAt(commandIndex) & 0xff)
                {
                  case 0x01:
                  case 0xf1:
                    processOrders(data, commandIndex + 1, sfEnd);
                    break;

                  case 0x05:
                  case 0xf5:
                    if(altMode)
                    {
                      altMode = false;
                      setRows(24);
                    }

                    eraseCells(true, bufferSize);

                    if(commandIndex + 1 <= sfEnd
                        && (data.charAt(commandIndex + 1) & 0x40) == 0x40)
                    {
                      extendedColor = false;
                      extendedHighlight = false;
                    }

                    processOrders(data, commandIndex + 1, sfEnd);
                    break;

                  case 0x0d:
                  case 0x7e:
                    if(!altMode && defaultRows != 24)
                    {
                      altMode = true;
                      setRows(defaultRows);
                    }

                    eraseCells(true, bufferSize);

                    if(commandIndex + 1 <= sfEnd
                        && (data.charAt(commandIndex + 1) & 0x40) == 0x40)
                    {
                      extendedColor = false;
                      extendedHighlight = false;
                    }

                    processOrders(data, commandIndex + 1, sfEnd);
                    break;

                  case 0x0f:
                  case 0x6f:
                    eraseCells(false, bufferSize);
                    cursor = 0;
                    break;

                  default:
                    break;
                }
                break;
              }

              default:
                break;
            }

            // A zero length would never advance sfOffset, so the loop stops instead.
            if(sfLength == 0)
            {
              break;
            }
          }

          // Structured fields consume the rest of the message.
          parsing = false;
          continue;
        }

        /* read modified all */
        case 0x6e:
          // Read modified all uses mode 3, which answers with the modified fields even for AIDs
          // 107 to 110.
          bufferMode = 3;
          buildReadBuffer(0x60);
          inputEnabled = true;
          index++;
          continue;

        /* plain characters */
        default:
          // Any other first byte makes the whole remaining message plain data. Each byte goes
          // through putChar, and the outer loop then exits because index has reached length.
          for(; index < length; index++)
          {
            putChar(data.charAt(index));
          }
          continue;
      }
    }

    // The view is redrawn once after the whole message, and input is enabled even when a write's
    // control character did not request it.
    refreshView();

    inputEnabled = true;

    int loop;

    for(loop = 0; loop < bufferSize && (cells[loop] & 0x10000) == 0; loop++)
    {
    }

    /* unformatted screen: the cursor follows the written data */
    if(loop == bufferSize)
    {
      // On a screen without attributes the cursor follows the last written position, so the next
      // typed character lands after the host's output.
      cursor = bufferAddr;
    }

    // dataReady may come from this message or still be pending from an earlier one.
    return dataReady;
  }


  /**
   * Create new empty buffer cells.
   */
  private void resetBuffer()
  {
    // A new array replaces the old one, so any content is gone and every cell is 0 afterwards.
    cells = new int[bufferSize];

    for(int loop = 0; loop < bufferSize; loop++)
    {
      cells[loop] = 0;
    }
  }


  /**
   * @return the cursor column, starting at 1.
   */
  public final int getColumn()
  {
    // cursor is a linear index, and the results are 1-based; for example, cursor 165 with 80
    // columns is row 3, column 6.
    int line = cursor / columns;
    int offset;

    return (offset = cursor - line * columns) + 1;
  }


  /**
   * @return the cursor row, starting at 1.
   */
  public final int getRow()
  {
    int line;

    return (line = cursor / columns) + 1;
  }


  /**
   * Move the cursor to a screen position.
   * @param newRow the row, starting at 1.
   * @param newColumn the column, starting at 1.
   */
  public final void setCursorRowCol(final int newRow, final int newColumn)
  {
    // Positions outside the screen are ignored and the cursor stays where it was; for example, row
    // 2, column 1 gives cursor 80 on an 80-column screen.
    if(newRow >= 1 && newRow <= rows && newColumn >= 1 && newColumn <= columns)
    {
      cursor = (newRow - 1) * columns + newColumn - 1;
    }
  }


  /**
   * Take the inbound data.
   * @return the inbound data or an empty array when none is ready.
   */
  public final synchronized byte[] readOutput()
  {
    // Hands out a pending answer only once: the flag is cleared and input disabled until
    // processInput enables it again. The outputData array itself is returned.
    if(dataReady)
    {
      inputEnabled = false;
      dataReady = false;
      return outputData;
    }

    // Without a pending answer the result is an empty array, never null.
    return new byte[0];
  }


  /**
   * Send the current line up to the cursor to the host.
   */
  public final synchronized void sendCurrentLine()
  {
    // Sends the characters of the cursor's row to the left of the cursor, after a five-byte
    // header, and ends with 0xFF 0xEF (-1 and -17 as signed bytes), the Telnet end-of-record
    // sequence. For example, cursor 165 on 80 columns gives offset 5 and size 12: 5 header bytes,
    // 5 characters and 2 trailing bytes.
    int line = cursor / columns;
    int offset = cursor - line * columns;
    int size;
    byte data[] = new byte[size = offset + 5 + 2];
    int position = 0;

    // The first header byte is 7 when host.sscpLuData is set and 5 otherwise; the other four
    // header bytes are 0.
    if(host.sscpLuData)
    {
      position++;
      data[0] = 7;
    }
    else
    {
      position++;
      data[0] = 5;
    }

    position++;
    data[1] = 0;
    position++;
    data[2] = 0;
    position++;
    data[3] = 0;
    position++;
    data[4] = 0;

    int start = cursor - offset;

    for(int loop = 0; loop < offset; loop++)
    {
      // The byte cast keeps only each cell's character byte and drops the attribute bits.
      data[position++] = (byte) cells[start + loop];
    }

    data[position++] = -1;
    data[position] = -17;

    host.connection.sendRaw(data, size);
  }


  /**
   * Write plain bytes into the screen buffer.
   * @param data the bytes.
   * @param count the number of bytes.
   */
  public final synchronized void writeBytes(final byte data[], final int count)
  {
    // Draws a plain byte stream using row and column on a fixed 80 by 24 grid, and recomputes
    // cursor from them after every byte.
    for(int loop = 0; loop < count; loop++)
    {
      byte value;

      switch(value = data[loop])
      {
        // 8 steps back one column, 9 forward one, 10 down one row, 13 to column 1 and 21 to column
        // 1 of the next row. Other bytes are stored raw at cursor and decoded only when drawn.
        case 8:
          if(column > 1)
          {
            column--;
          }
          break;

        case 9:
          if(column < 80)
          {
            column++;
          }
          break;

        case 10:
          row++;
          break;

        case 13:
          column = 1;
          break;

        case 21:
          column = 1;
          row++;
          break;

        default:
          cells[cursor] = value & 0xff;

          if(++column > 80)
          {
            row++;
            column = 1;
          }
          break;
      }

      // Moving past row 24 clears the whole buffer and restarts at row 1 instead of scrolling.
      if(row > 24)
      {
        row = 1;
        eraseCells(true, bufferSize);
      }

      if(column <= 0)
      {
        column = 1;
      }

      if(row <= 0)
      {
        row = 1;
      }

      // Row 2, column 1, for example, gives cursor 80; any position beyond the buffer wraps to 0.
      cursor = column - 1 + (row - 1) * columns;

      if(cursor >= bufferSize)
      {
        cursor = 0;
      }
    }

    refreshView();
  }


  /**
   * Write plain text into the view.
   * @param text the text.
   */
  public final void writeText(final String text)
  {
    // Writes characters straight into the view rather than into cells, and a later refreshView
    // redraws every buffer position from cells. '\n' moves down and '\r' to column 1. Passing the
    // view's last row scrolls the view up and stays on the last row.
    int length = text.length();

    for(int loop = 0; loop < length; loop++)
    {
      char value;

      switch(value = text.charAt(loop))
      {
        case '\n':
          row++;
          break;

        case '\r':
          column = 1;
          break;

        default:
          view.setCell(value, row, column);

          if(++column > view.cols)
          {
            row++;
            column = 1;
          }
          break;
      }

      if(row > view.rows)
      {
        view.scrollUp();
        row = view.rows;
      }
    }

    // Afterwards the cursor follows the text position, computed with this buffer's column count.
    cursor = column - 1 + (row - 1) * columns;

    if(cursor >= bufferSize)
    {
      cursor = 0;
    }
  }


  /**
   * Find the first unprotected field from an address onwards.
   * @param addr the start address.
   * @return the first position of the field, or 0 if none is found.
   */
  private int findUnprotectedField(int addr)
  {
    // Scans forward from addr to the buffer end, without wrapping, for an attribute without the
    // 0x2000 bit. It returns the first data position after that attribute through findFieldStart,
    // which also leaves the attribute in fieldAttr. A result of 0 means none was found.
    do
    {
      if((cells[addr] & 0x10000) != 0 && (cells[addr] & 0x2000) == 0)
      {
        return findFieldStart(addr);
      }

      addr++;
    }
    while(addr < bufferSize);

    return 0;
  }


  /**
   * Find the first position of the field holding an address.
   * @param addr the address.
   * @return the first position after the field attribute, or -1.
   */
  private int findFieldStart(int addr)
  {
    // Walks backwards from addr, checking addr itself first and wrapping past 0, to the nearest
    // attribute. It stores that attribute in fieldAttr and returns the position after it, so an
    // attribute at addr gives addr + 1, and an attribute at 1919 on a 1920-cell buffer gives 0.
    // With no attribute anywhere the result is -1 and fieldAttr stays 0.
    int scan = addr;

    fieldAttr = 0;

    do
    {
      if((cells[scan] & 0x10000) != 0)
      {
        fieldAttr = cells[scan];

        scan++;
        if(scan >= bufferSize)
        {
          scan = 0;
        }

        return scan;
      }

      if(--scan < 0)
      {
        scan = bufferSize - 1;
      }
    }
    while(scan != addr);

    return -1;
  }

  /* attribute of the field found by the last field search */
  private int fieldAttr = 0;

  /**
   * Find the last position of the field holding an address.
   * @param addr the address.
   * @return the position before the next field attribute, or -1.
   */
  private int findFieldEnd(int addr)
  {
    // Walks forward from addr, checking addr first, to the next attribute and returns the position
    // just before it; attribute at 20 with addr 15, for example, gives 19. fieldAttr then holds
    // that next attribute, not the one of the field containing addr, so callers that need the
    // current field's attribute must copy it before calling this.
    int scan = addr;

    fieldAttr = 0;

    do
    {
      if((cells[scan] & 0x10000) != 0)
      {
        fieldAttr = cells[scan];

        if(--scan < 0)
        {
          scan = bufferSize - 1;
        }

        return scan;
      }

      scan++;
      if(scan >= bufferSize)
      {
        scan = 0;
      }
    }
    while(scan != addr);

    return -1;
  }


  /**
   * @return always true.
   */
  public static boolean isReady()
  {
    return true;
  }


  /**
   * Send an AID with the read buffer.
   * @param aid the AID.
   * @param label the status line text.
   */
  private void sendAid(final int aid, final String label)
  {
    // The label becomes statusText. AID 109, sent by action 47, first clears cells, cursor and
    // write address and redraws. Input is then locked until processInput handles the next host
    // message, and the AID stays in aidCode for a later read buffer.
    statusText = label;

    /* this AID erases the screen first */
    if(aid == 109)
    {
      cursor = 0;
      bufferAddr = 0;

      for(int loop = 0; loop < bufferSize; loop++)
      {
        cells[loop] = 0;
      }

      refreshView();
    }

    aidCode = aid;
    inputEnabled = false;
    buildReadBuffer(aidCode);
  }


  /**
   * Type two entries into consecutive fields and send them.
   * @param first the first entry.
   * @param second the second entry.
   */
  public final void typeFields(final String first, final String second)
  {
    // Each character goes through enterChar, so protection and numeric checks apply. When the
    // first entry has fewer than 10 characters, action 3 moves to the next unprotected field;
    // otherwise the cursor stays where enterChar left it.
    for(int loop = 0; loop < first.length(); loop++)
    {
      enterChar(first.charAt(loop));
    }

    /* move to the next field when the first entry is shorter than 10 characters */
    if(first.length() < 10)
    {
      selectKey(3);
    }

    for(int loop = 0; loop < second.length(); loop++)
    {
      enterChar(second.charAt(loop));
    }

    // Action 46 sends AID 125 together with the modified fields.
    selectKey(46);
  }


  /**
   * Run a key action.
   * @param key the key action code.
   */
  public final void selectKey(final int key)
  {
    // Runs one numbered action, using the same codes defineKey assigns to action names. cursorRow
    // and cursorColumn are taken before any change and are used by the movement and delete
    // actions. Every call first clears the numeric and protected errors and statusText.
    int cursorRow = this.cursor / columns;
    int cursorColumn = this.cursor - cursorRow * columns;

    numericError = false;
    statusText = "";

    if(protectedError)
    {
      protectedError = false;
    }

    /* only the actions 13, 18 and 20 work while input is disabled */
    if(!inputEnabled && key != 13 && key != 18 && key != 20)
    {
      // With input locked only 13, 18 and 20 run; 13 and 18 both enable input again.
      return;
    }

    switch(key)
    {
      /* move to the next line */
      case 1:
        // Moves to the last cell of the current row (cursor 85 on 80 columns, for example, becomes
        // 159). It steps onto an attribute in the next cell, then into the following cell when
        // that is unprotected; otherwise action 3 finds the next unprotected field.
        cursor /= columns;
        cursor = (cursor + 1) * columns;

        if(cursor > 0)
        {
          cursor--;
        }

        if(cursor >= bufferSize)
        {
          cursor = 0;
        }

        if(cursor + 1 < bufferSize && (cells[cursor + 1] & 0x10000) == 0x10000)
        {
          cursor++;
        }

        if(cursor + 1 < bufferSize && !isProtected(cursor + 1))
        {
          cursor++;
          return;
        }

        selectKey(3);
        return;

      /* toggle the insert mode */
      case 2:
        insertMode = !insertMode;
        return;

      /* next unprotected field */
      case 3:
      {
        // Scans forward, wrapping, for an unprotected attribute and puts the cursor on the cell
        // after it. A field whose next cell is another attribute has no data cells, so the search
        // goes on. The stop test compares against cursor, which moves with each candidate, so a
        // screen without unprotected fields ends after one circle with the cursor unchanged.
        boolean search = true;
        int addr = cursor;

        while(search)
        {
          if((cells[addr] & 0x10000) != 0 && (cells[addr] & 0x2000) == 0)
          {
            cursor = addr;

            if(++cursor >= bufferSize)
            {
              cursor = 0;
            }

            if((cells[cursor] & 0x10000) == 0)
            {
              search = false;
            }
          }

          addr++;
          if(addr >= bufferSize)
          {
            addr = 0;
          }

          if(addr == cursor)
          {
            search = false;
          }
        }
        return;
      }

      /* previous unprotected field */
      case 4:
      {
        // Scans backwards. The first unprotected attribute met belongs to the field holding the
        // cursor and is passed over, so the cursor lands in the previous field. When the scan
        // comes back round, only one unprotected field exists, and the cursor moves to its first
        // data cell.
        boolean search = true, first = true;
        int addr = cursor;

        while(search)
        {
          if((cells[addr] & 0x10000) != 0 && (cells[addr] & 0x2000) == 0)
          {
            cursor = addr;

            if(first)
            {
              first = false;
            }
            else
            {
              if(++cursor >= bufferSize)
              {
                cursor = 0;
              }

              if((cells[cursor] & 0x10000) == 0)
              {
                search = false;
              }
            }
          }

          if(--addr < 0)
          {
            addr = bufferSize - 1;
          }

          if(addr == cursor)
          {
            search = false;

            /* back at the only unprotected field: its first position */
            if(!first && (cells[cursor] & 0x10000) != 0 && ++cursor >= bufferSize)
            {
              cursor = 0;
            }
          }
        }
        return;
      }

      /* delete the character before the cursor */
      case 5:
      {
        // Deletes the character before the cursor by shifting the rest of the field left. Nothing
        // happens on an attribute, or when fieldAttr, set by findFieldStart, is protected.
        int start;
        int addr = start = findFieldStart(cursor);

        if((cells[cursor] & 0x10000) != 0)
        {
          return;
        }

        if((fieldAttr & 0x2000) != 0)
        {
          return;
        }

        /* hidden field: clear it */
        if(addr != -1 && (fieldAttr & 0xc00) == 0xc00)
        {
          // Both 0x400 and 0x800 set in the attribute mark the field as hidden. It is cleared
          // completely, modified flags included, and the cursor returns to its start.
          int endAddr = findFieldEnd(addr);

          while(true)
          {
            if(addr == endAddr)
            {
              cells[addr] &= ~0x1ff;
              cursor = start;
              refreshView();
              return;
            }

            cells[addr] &= ~0x1ff;

            addr++;
            if(addr >= bufferSize)
            {
              addr = 0;
            }
          }
        }

        if(isProtected(cursor))
        {
          return;
        }

        int previous = cursor;

        if(--previous < 0)
        {
          previous = bufferSize - 1;
        }

        // The cursor steps back unless the previous cell is the field's attribute, in which case
        // the character under the cursor is deleted instead.
        if((cells[previous] & 0x10000) == 0)
        {
          cursor = previous;
        }

        int lastAddr;

        // Without fields the shift ends at the last cell of the cursor's row.
        if((lastAddr = findFieldEnd(cursor)) == -1)
        {
          lastAddr = (cursorRow + 1) * columns - 1;
        }

        /* shift the rest of the field to the left */
        int next;

        // Each cell takes the character of the next one up to the end of the field, and the last
        // cell is emptied. For example, with field 10..19 and cursor 15, the cursor moves to 14,
        // cells 14..18 take 15..19 and cell 19 becomes 0. markFieldRun runs before each copy, so
        // cells that were empty stay unflagged.
        for(int shift = cursor; shift != lastAddr; shift = next)
        {
          next = shift;
          next++;

          if(next >= bufferSize)
          {
            next = 0;
          }

          markFieldRun(shift);
          cells[shift] &= ~0xff;
          cells[shift] |= cells[next] & 0xff;
        }

        markFieldRun(lastAddr);
        cells[lastAddr] &= ~0xff;
        refreshView();
        return;
      }

      /* erase all input fields */
      case 6:
      {
        // Erase input. Without any field, all characters and modified bits are cleared and the
        // cursor goes to 0. Otherwise each field is visited once, starting with the cursor's
        // field. fieldAttr, refreshed by findFieldStart for every field, decides what happens:
        // unprotected fields lose their characters, hidden unprotected fields also lose their
        // modified bits, and protected fields are left alone.
        int addr;

        if((addr = findFieldStart(cursor)) == -1)
        {
          for(int loop = 0; loop < bufferSize; loop++)
          {
            cells[loop] &= ~0x1ff;
          }

          cursor = 0;
          refreshView();
          return;
        }

        int start = addr;

        do
        {
          boolean inField = true;

          while(inField)
          {
            if((cells[addr] & 0x10000) != 0)
            {
              inField = false;
            }
            else if((fieldAttr & 0x2000) == 0)
            {
              if((fieldAttr & 0xc00) == 0xc00)
              {
                cells[addr] &= ~0x1ff;
              }
              else
              {
                cells[addr] &= ~0xff;
              }
            }

            addr++;
            if(addr >= bufferSize)
            {
              addr = 0;
            }

            // Returning to the start address ends the walk after one circle.
            if(addr == start)
            {
              refreshView();
              return;
            }
          }

          addr++;
          if(addr >= bufferSize)
          {
            addr = 0;
          }

          if(addr == start)
          {
            refreshView();
            return;
          }
        }
        while((addr = findFieldStart(addr)) != start && addr != -1);

        refreshView();
        return;
      }

      /* start of the current unprotected field */
      case 9:
      {
        // Scans backwards, wrapping, for the nearest unprotected attribute and puts the cursor
        // after it; if the scan circles without finding one, the cursor goes to 0.
        boolean search = true;
        int addr = cursor;

        while(search)
        {
          if((cells[addr] & 0x10000) != 0 && (cells[addr] & 0x2000) == 0)
          {
            cursor = addr;

            if(++cursor >= bufferSize)
            {
              cursor = 0;
            }

            search = false;
          }

          if(--addr < 0)
          {
            addr = bufferSize - 1;
          }

          if(addr == cursor)
          {
            search = false;
          }
        }

        if(addr == cursor)
        {
          cursor = 0;
          return;
        }
        break;
      }

      /* end of the current field */
      case 10:
      {
        // Scans forward to the next attribute and puts the cursor on the cell before it; without
        // any attribute the cursor goes to 0.
        boolean search = true;
        int addr = cursor;

        while(search)
        {
          if((cells[addr] & 0x10000) != 0)
          {
            cursor = addr;

            if(--cursor < 0)
            {
              cursor = bufferSize - 1;
            }

            search = false;
          }

          addr++;
          if(addr >= bufferSize)
          {
            addr = 0;
          }

          if(addr == cursor)
          {
            search = false;
          }
        }

        if(addr == cursor)
        {
          cursor = 0;
        }
        break;
      }

      /* erase the current field */
      case 12:
      {
        // Erase field clears the current field from its first cell to its last and moves the
        // cursor to its start. Hidden fields lose their characters and modified bits; other fields
        // are marked modified before clearing, so the next read sends them.
        if((cells[cursor] & 0x10000) != 0)
        {
          return;
        }

        int start;
        int addr = start = findFieldStart(cursor);

        if((fieldAttr & 0x2000) != 0)
        {
          return;
        }

        // The attribute is copied here because findFieldEnd overwrites fieldAttr with the next
        // field's attribute.
        int attr = fieldAttr;

        if(addr != -1)
        {
          int endAddr = findFieldEnd(addr);

          while(true)
          {
            if(addr == endAddr)
            {
              if((attr & 0xc00) == 0xc00)
              {
                cells[addr] &= ~0x1ff;
              }
              else
              {
                markFieldRun(addr);
                cells[addr] &= ~0xff;
              }

              cursor = start;
              refreshView();
              return;
            }

            if((attr & 0xc00) == 0xc00)
            {
              cells[addr] &= ~0x1ff;
            }
            else
            {
              markFieldRun(addr);
              cells[addr] &= ~0xff;
            }

            addr++;
            if(addr >= bufferSize)
            {
              addr = 0;
            }
          }
        }
        break;
      }

      /* reset the keyboard */
      case 13:
        inputEnabled = true;
        protectedError = false;
        numericError = false;
        return;

      // Action 17 types the value 30, and action 19 types 28 and then tabs. enterChar stores these
      // two values without code page translation.
      case 17:
        enterChar(30);
        return;

      case 18:
      {
        // Sends a two-byte Telnet command directly on the connection: 0xFF then 0xF3, or 0xF4 when
        // host.altInterrupt is set. It flags host.attentionSent and unlocks input; no AID or
        // buffer is sent.
        inputEnabled = true;
        statusText = "";

        byte data[];

        (data = new byte[2])[0] = -1;
        data[1] = -13;

        if(this.host.altInterrupt)
        {
          data[1] = -12;
        }

        this.host.attentionSent = true;
        this.host.connection.sendRaw(data, 2);
        return;
      }

      case 19:
        enterChar(28);
        selectKey(3);
        return;

      case 20:
      {
        // Sends 0xFF then 0xF4, or 0xF5 with host.altInterrupt. With host.altInterrupt it also
        // toggles host.outputSuspended and clears and redraws the screen; while outputSuspended is
        // true, buildReadBuffer builds nothing.
        byte data[];

        (data = new byte[2])[0] = -1;
        data[1] = -12;

        if(host.altInterrupt)
        {
          data[1] = -11;

          if(!host.outputSuspended)
          {
            host.outputSuspended = true;
          }
          else
          {
            host.outputSuspended = false;
          }

          eraseCells(true, bufferSize);
          refreshView();
          host.invalidateScreen();
        }

        host.attentionSent = true;
        statusText = "";
        host.connection.sendRaw(data, 2);
        inputEnabled = true;
        return;
      }

      /* AID keys */
      case 22:
        // Actions 22 to 45 are pf1 to pf24 in defineKey and send 241 to 249, 122 to 124, 193 to
        // 201 and 74 to 76 in that order.
        sendAid(241, "");
        return;

      case 23:
        sendAid(242, "");
        return;

      case 24:
        sendAid(243, "");
        return;

      case 25:
        sendAid(244, "");
        return;

      case 26:
        sendAid(245, "");
        return;

      case 27:
        sendAid(246, "");
        return;

      case 28:
        sendAid(247, "");
        return;

      case 29:
        sendAid(248, "");
        return;

      case 30:
        sendAid(249, "");
        return;

      case 31:
        sendAid(122, "");
        return;

      case 32:
        sendAid(123, "");
        return;

      case 33:
        sendAid(124, "");
        return;

      case 34:
        sendAid(193, "");
        return;

      case 35:
        sendAid(194, "");
        return;

      case 36:
        sendAid(195, "");
        return;

      case 37:
        sendAid(196, "");
        return;

      case 38:
        sendAid(197, "");
        return;

      case 39:
        sendAid(198, "");
        return;

      case 40:
        sendAid(199, "");
        return;

      case 41:
        sendAid(200, "");
        return;

      case 42:
        sendAid(201, "");
        return;

      case 43:
        sendAid(74, "");
        return;

      case 44:
        sendAid(75, "");
        return;

      case 45:
        sendAid(76, "");
        return;

      // Action 46 is enter in defineKey and sends 125, which is answered with the modified fields.
      case 46:
        sendAid(125, "");
        return;

      // Actions 47 to 50 are clear and pa1 to pa3 in defineKey and send 109, 108, 110 and 107.
      // Those are the four AIDs for which buildReadBuffer sends only the AID byte, and sendAid
      // also clears the screen for 109.
      case 47:
        sendAid(109, "");
        return;

      case 48:
        sendAid(108, "");
        return;

      case 49:
        sendAid(110, "");
        return;

      case 50:
        sendAid(107, "");
        return;

      /* cursor left */
      case 51:
        // Cursor moves wrap within the same row or column instead of spilling into the next one;
        // with 80 columns, for example, left from column 0 goes to column 79 of the same row.
        if(--cursorColumn < 0)
        {
          cursorColumn = columns - 1;
        }

        cursor = cursorColumn + cursorRow * columns;
        return;

      /* cursor right */
      case 52:
        cursorColumn++;

        if(cursorColumn >= columns)
        {
          cursorColumn = 0;
        }

        cursor = cursorColumn + cursorRow * columns;
        return;

      /* cursor up */
      case 53:
        if(--cursorRow < 0)
        {
          cursorRow = rows - 1;
        }

        cursor = cursorColumn + cursorRow * columns;
        return;

      /* cursor down */
      case 54:
        cursorRow++;

        if(cursorRow >= rows)
        {
          cursorRow = 0;
        }

        cursor = cursorColumn + cursorRow * columns;
        return;

      /* five columns left */
      case 55:
        // Five left from column 2 gives -3, which goes to the last column, not to column 77.
        cursorColumn -= 5;

        if(cursorColumn < 0)
        {
          cursorColumn = columns - 1;
        }

        cursor = cursorColumn + cursorRow * columns;
        return;

      /* five columns right */
      case 56:
      {
        int moved;

        // Five right past the edge restarts at column 0, so column 77 becomes 82 and then 0.
        if((moved = cursorColumn + 5) >= columns)
        {
          moved = 0;
        }

        cursor = moved + cursorRow * columns;
        return;
      }

      /* five rows up */
      case 57:
        // Five up from row 2 gives -3, which goes to the last row.
        cursorRow -= 5;

        if(cursorRow < 0)
        {
          cursorRow = rows - 1;
        }

        cursor = cursorColumn + cursorRow * columns;
        return;

      /* five rows down */
      case 58:
      {
        int moved;

        // Five down past the bottom restarts at row 0.
        if((moved = cursorRow + 5) >= rows)
        {
          moved = 0;
        }

        cursor = cursorColumn + moved * columns;
        return;
      }

      case 59:
        this.host.printScreen();
        return;

      default:
        break;
    }
  }


  /**
   * Type a character at the cursor.
   * @param value the character value.
   */
  private void enterChar(int value)
  {
    // Types one character at the cursor. It refuses attributes, protected fields and, in numeric
    // mode, letters in numeric fields. It then either inserts by shifting the field right or
    // overwrites and advances, moving on to the next field at a field end. Refusals set
    // protectedError, which statusPrefix reads; changes redraw either the typed cell alone or the
    // whole view.
    boolean changed = false;

    protectedError = false;

    if(!inputEnabled)
    {
      return;
    }

    /* euro sign */
    if(value == 0x20ac)
    {
      // 0x20AC, the Unicode euro sign, is folded to 0x80 because toEbcdic indexes only by the low
      // eight bits.
      value = 0x80;
    }

    int drawAddr = -1;

    if(!isProtected(cursor))
    {
      // A cursor on an unprotected attribute passes isProtected but is still refused, since no
      // character may replace an attribute.
      if((cells[cursor] & 0x10000) != 0)
      {
        protectedError = true;
        return;
      }

      changed = true;

      // Called only for fieldAttr, the attribute of the field holding the cursor.
      findFieldStart(cursor);

      /* numeric field */
      if(value >= 'A' && (fieldAttr & 0x1000) == 0x1000 && this.host.numericMode)
      {
        // Values from 'A' upward are refused in fields with the 0x1000 bit when host.numericMode
        // is on; digits and other values below 'A' pass.
        protectedError = true;
        numericError = true;
        return;
      }

      // Overwriting outside hidden fields changes a single cell, so only that cell is redrawn at
      // the end.
      if(!insertMode && (fieldAttr & 0xc00) != 0xc00)
      {
        drawAddr = cursor;
      }

      if(insertMode && (fieldAttr & 0xc00) != 0xc00)
      {
        int endAddr;

        // The field is full when its last cell holds a byte other than 0 and 0x40, the code every
        // code page table here maps to a space, and the key is then refused. Otherwise the cells
        // from the end back to the cursor each take the character on their left. For example, with
        // end 19 and cursor 15, cell 19 takes 18, down to 16 taking 15.
        if((endAddr = findFieldEnd(cursor)) != -1)
        {
          /* the field is full */
          if(endAddr != cursor
              && (cells[endAddr] & 0xff) != 0
              && (cells[endAddr] & 0xff) != 0x40)
          {
            protectedError = true;
            return;
          }

          /* shift the rest of the field to the right */
          int addr = endAddr;

          while(addr != cursor)
          {
            int previous = addr;

            if(--previous < 0)
            {
              previous = bufferSize - 1;
            }

            markFieldRun(addr);
            cells[addr] &= ~0xff;
            cells[addr] |= cells[previous] & 0xff;

            if(--addr < 0)
            {
              addr = bufferSize - 1;
            }
          }
        }

        cells[cursor] &= ~0xff;
        cells[cursor] |= toEbcdic(value);
        markFieldRun(cursor);

        // The cursor advances unless the next cell is an attribute, so it stays on the last cell
        // of a full field.
        int next = cursor;

        next++;
        if(next >= bufferSize)
        {
          next = 0;
        }

        if((cells[next] & 0x10000) == 0)
        {
          cursor = next;
        }
      }
      else
      {
        // Overwrite mode also handles every hidden field, even with insert on. The values 28 and
        // 30 from actions 19 and 17 are stored unchanged; anything else goes through the code
        // page.
        cells[cursor] &= ~0xff;

        if(value != 28 && value != 30)
        {
          cells[cursor] |= toEbcdic(value);
        }
        else
        {
          cells[cursor] |= value;
        }

        markFieldRun(cursor);

        if(++cursor >= bufferSize)
        {
          cursor = 0;
        }

        /* end of the field: move to the next input field */
        if((cells[cursor] & 0x10000) != 0)
        {
          // The cursor has reached an attribute. An attribute with both 0x2000 and 0x1000 hands
          // over to action 3 for the next unprotected field; any other attribute puts the cursor
          // on the cell after it and stops there unless that cell is another attribute.
          boolean search = true;
          int addr = cursor;

          while(search)
          {
            if((cells[addr] & 0x10000) != 0 && (cells[addr] & 0x3000) == 0x3000)
            {
              cursor = addr;
              search = false;
              selectKey(3);
            }
            else if((cells[addr] & 0x10000) != 0 && (cells[addr] & 0x3000) != 0x3000)
            {
              cursor = addr;

              if(++cursor >= bufferSize)
              {
                cursor = 0;
              }

              if((cells[cursor] & 0x10000) == 0)
              {
                search = false;
              }
            }

            addr++;
            if(addr >= bufferSize)
            {
              addr = 0;
            }

            if(addr == cursor)
            {
              search = false;
            }
          }

          // The cursor jump needs a full redraw.
          refreshView();
          return;
        }
      }
    }
    else
    {
      // A protected field takes no character.
      protectedError = true;
    }

    if(changed)
    {
      /* redraw only the typed cell */
      if(drawAddr != -1)
      {
        // Updates only the typed cell in the view's 1-based grid and marks its row dirty, instead
        // of redrawing every cell.
        int line = drawAddr / columns;
        int offset = drawAddr - line * columns;
        char ch = (char) toAscii(cells[drawAddr] & 0xff);
        int viewColumn = offset + 1;
        int viewRow = line + 1;

        view.screen[viewRow][viewColumn] &= 0xfffff00;
        view.screen[viewRow][viewColumn] |= ch;
        view.dirty[viewRow] = true;
        return;
      }

      // Insert mode and hidden fields change more than one visible cell, so the whole view is
      // redrawn.
      refreshView();
    }
  }


  /**
   * Draw the screen buffer into the view.
   */
  final void refreshView()
  {
    /* local variables */
    boolean endAt = true, insertField = false;
    // Turns every cell into a view cell made of display bits plus the decoded character. The walk
    // starts at the first attribute and goes once round the buffer, wrapping, so cells before that
    // attribute are drawn last and inherit the field that wraps past the end. cAttr carries the
    // current field's display bits from cell to cell; attribute cells reset it and per-character
    // bits adjust it.
    boolean highlightColor = false, hiddenField = false;
    int cell, cAttr = 0x0, loop, seekAddr;
    int line, column;
    boolean highlightOn = false;
    boolean intensifiedColor = false;
    boolean intensifiedField = false;

    /* read from the current position and move forward */
    for(loop = 0; loop < bufferSize; loop++)
    {
      /* find the first field */
      if((cells[loop] & 0x10000) != 0)
      {
        break;
      }
    }

    // With no attribute at all, every cell is drawn with the fixed bits 0x402000, starting from
    // cell 0.
    if(loop == bufferSize)
    {
      /* unformatted buffer */
      cAttr = 0x402000;
      loop = 0;
    }

    seekAddr = loop;

    // line and column track the view position of loop, starting from the position of the first
    // attribute.
    line = seekAddr / columns;
    column = seekAddr - (line * columns);

    while(endAt)
    {
      /* get content */
      cell = cells[loop];

      /* attribute */
      if((cell & 0x10000) != 0x00)
      {
        // Each attribute clears the blank-cell rule and puts 0x12000 into cAttr; bit 0x800 in
        // cAttr follows whether the attribute's 0xc00 bits equal 0x800.
        highlightColor = false;

        /* set as a first byte field */
        cAttr |= 0x12000;

        if((cell & 0x0c00) == 0x800)
        {
          cAttr |= 0x0800;
        }
        else
        {
          cAttr &= 0xfffff7ff;
        }

        // The highlight and intensity bits of an extended attribute change the running flags and
        // cAttr only when they differ from the current state.
        boolean newHighlight = (cell & 0x80000) == 0x80000;

        if(newHighlight != highlightOn)
        {
          highlightOn = newHighlight;

          if(highlightOn)
          {
            cAttr |= 0x80000;
          }
          else
          {
            cAttr &= 0xfff7ffff;
          }
        }

        boolean newIntensifiedField = (cell & 0x20000) == 0x20000;

        if(newIntensifiedField != intensifiedField)
        {
          intensifiedField = newIntensifiedField;

          if(intensifiedField)
          {
            cAttr |= 0x20000;
          }
          else
          {
            cAttr &= 0xfffdffff;
          }
        }

        boolean newIntensifiedColor = (cell & 0x40000) == 0x40000;

        if(newIntensifiedColor != intensifiedColor)
        {
          intensifiedColor = newIntensifiedColor;

          if(intensifiedColor)
          {
            cAttr |= 0x40000;
          }
          else
          {
            cAttr &= 0xfffbffff;
          }
        }

        // After an unprotected attribute the first data cell clears 0x2000 from cAttr, and only
        // the next attribute sets it again. Data in unprotected fields is therefore drawn without
        // 0x2000, while data in protected fields keeps it.
        if((cell & 0x02000) == 0x0)
        {
          insertField = true;
        }

        /* no field color */
        if((cell & 0x700000) == 0)
        {
          // Attributes without a color get one from their protection and 0xc00 bits: unprotected
          // with 0x800 gives color 2, other unprotected 4, protected with 0x800 gives 7, and other
          // protected 1. These go in the same three-bit color field that start field extended
          // fills.
          cAttr &= 0xff8fffff;

          if((cell & 0x2000) == 0)
          {
            if((cell & 0x0c00) == 0x0800)
            {
              cAttr |= 0x200000;
            }
            else
            {
              cAttr |= 0x400000;
            }
          }
          else
          {
            if((cell & 0x0c00) == 0x0800)
            {
              cAttr |= 0x700000;
            }
            else
            {
              cAttr |= 0x100000;
            }
          }
        }

        /* field color */
        else
        {
          cAttr &= 0xff8fffff;
          cAttr |= (cell & 0x700000);
        }

        /* hidden field */
        if((cell & 0x0c00) == 0x0c00)
        {
          // Both 0xc00 bits mark a hidden field for the data cells that follow.
          hiddenField = true;
        }
        else
        {
          hiddenField = false;
        }

        // The attribute position itself is drawn with the fixed value 0x2020.
        view.setCell(0x2020, line + 1, column + 1);
      }
      else
      {
        // Any highlight bit on a character enables the blank-cell rule at the end for the rest of
        // the field.
        if((cell & 0xe0000) != 0x0)
        {
          highlightColor = true;
        }

        /* cell color */
        if((cell & 0x700000) != 0x0)
        {
          // A per-character color replaces the running color and stays for later cells until
          // another color or attribute.
          cAttr &= 0xff8fffff;
          cAttr |= (cell & 0x700000);
        }

        /* first cell after an unprotected field attribute */
        if(insertField)
        {
          insertField = false;
          cAttr &= 0xffffdfff;
        }

        // Per-character highlight and intensity bits switch the running state on, and a cell that
        // lacks the bit but carries the reset marker 0x1000000 from set attribute switches it off
        // again.
        if((cell & 0x80000) == 0x80000 && !highlightOn)
        {
          highlightOn = true;
          cAttr |= 0x80000;
          cAttr &= 0xfff9ffff;
        }

        if(highlightOn
            && (cell & 0x80000) == 0x0
            && (cell & 0x1000000) == 0x1000000)
        {
          highlightOn = false;
          cAttr &= 0xfff7ffff;
        }

        if((cell & 0x20000) == 0x20000 && !intensifiedField)
        {
          intensifiedField = true;
          cAttr |= 0x20000;
          cAttr &= 0xfff3ffff;
        }

        if(intensifiedField
            && (cell & 0x20000) == 0x0
            && (cell & 0x1000000) == 0x1000000)
        {
          intensifiedField = false;
          cAttr &= 0xfffdffff;
        }

        if((cell & 0x40000) == 0x40000 && !intensifiedColor)
        {
          intensifiedColor = true;
          cAttr |= 0x40000;
          cAttr &= 0xfff5ffff;
        }

        if(intensifiedColor
            && (cell & 0x40000) == 0x0
            && (cell & 0x1000000) == 0x1000000)
        {
          intensifiedColor = false;
          cAttr &= 0xfffbffff;
        }

        /* hidden field: show modified cells as '*' */
        if(hiddenField)
        {
          // Hidden fields show each modified cell as '*' through the code page and every other
          // cell as blank.
          if((cell & 0x100) != 0)
          {
            cell = toEbcdic('*');
          }
          else
          {
            cell = 0;

            if((cAttr & 0x2000) == 0x2000
                && (cAttr & 0x40000) == 0x40000)
            {
              cAttr &= 0xfffbffff;
            }

            if((cAttr & 0x2000) == 0x2000
                && (cAttr & 0x80000) == 0x80000)
            {
              cAttr &= 0xfff7ffff;
            }
          }
        }

        // Empty cells in a field with highlighted characters are drawn without any display bits.
        if((cell & 0xff) == 0x0 && highlightColor)
        {
          view.setCell(toAscii(cell & 0xff), line + 1, column + 1);
        }
        else
        {
          view.setCell(cAttr + toAscii(cell & 0xff), line + 1, column + 1);
        }
      }

      // The view position wraps together with loop, so row and column stay aligned with the cell
      // index.
      if(++column >= columns)
      {
        column = 0;

        if(++line >= rows)
        {
          line = 0;
        }
      }

      if(++loop >= bufferSize)
      {
        loop = 0;
      }

      if(loop == seekAddr)
      {
        endAt = false;
      }
    }

    /* flag the hotspots of the redrawn view */
    view.markUrls();

    return;
  }


  /**
   * Run the action mapped to a key and its modifiers.
   * @param shift Shift is held.
   * @param ctrl Ctrl is held.
   * @param plain the key index without modifiers.
   * @param withShift the key index with Shift.
   * @param withCtrl the key index with Ctrl.
   * @param withBoth the key index with Shift and Ctrl.
   */
  private void selectMappedKey(final boolean shift,
                               final boolean ctrl,
                               final int plain,
                               final int withShift,
                               final int withCtrl,
                               final int withBoth)
  {
    // Picks one of four keyMap slots for a function key, plain, with Shift (+24), with Ctrl (+48)
    // or with both (+72); F3, for example, uses slot 2, 26, 50 or 74. The slot's label becomes
    // statusText, and its action runs unless the slot holds -1.
    int keyCode;

    statusText = "";

    // & on two booleans evaluates both sides and is true only when both modifiers are held.
    if(shift & ctrl)
    {
      keyCode = keyMap[withBoth];
      statusText = keyLabels[withBoth];
    }
    else if(shift)
    {
      keyCode = keyMap[withShift];
      statusText = keyLabels[withShift];
    }
    else if(ctrl)
    {
      keyCode = keyMap[withCtrl];
      statusText = keyLabels[withCtrl];
    }
    else
    {
      keyCode = keyMap[plain];
      statusText = keyLabels[plain];
    }

    if(keyCode != -1)
    {
      selectKey(keyCode);
    }

    return;
  }


  /**
   * Call a key sequence.
   * @param value the key value.
   * @param label the key label in the status line.
   */
  public final void selectKeySequence(final int value, final String label)
  {
    this.statusText = label;
    selectKey(value);
  }


  /**
   * Handle a key press.
   * @param keyCode the key code.
   * @param shift Shift is held; Tab moves back.
   * @param ctrl Ctrl is held; arrow keys move three positions.
   */
  public final void pressKey(final int keyCode,
                             final boolean shift,
                             final boolean ctrl)
  {
    // Maps a key code to an action. Named keys read fixed keyMap slots, the ones defineKey fills
    // by name; code 36, for example, reads slot 96, which the name HOME fills. Function keys go
    // through selectMappedKey, Tab, Backspace and Delete run fixed actions, and the arrow keys
    // move the cursor themselves, three positions at a time when Ctrl is held.
    int keyValue, repeat = 1;

    statusText = "";
    protectedError = false;

    /* key position */
    int y = getRow(), x = getColumn();

    if(ctrl)
    {
      repeat = 3;
    }

    switch(keyCode)
    {
      // Code -17 reads slot 107, the slot defineKey fills for CTRL; -1 in a slot means unmapped.
      case -17:
        keyValue = keyMap[107];
        statusText = keyLabels[107];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      // Backspace and code 127 below both run action 5.
      case 8:
        selectKey(5);
        return;

      /* next or previous field */
      case 9:
        // Shift+Tab gives action 4 and Tab action 3, and both run after the switch.
        if(shift)
        {
          keyValue = 4;
          statusText = "";
        }
        else
        {
          keyValue = 3;
          statusText = "";
        }
        break;

      // Code 10 reads slot 101 (ENTER), 19 slot 106 (PAUSE and BREAK), 27 slot 100 (ESCAPE), 33
      // and 34 slots 98 and 99 (PAGE_UP and PAGE_DOWN), 35 slot 97 (END) and 36 slot 96 (HOME).
      case 10:
        keyValue = keyMap[101];
        statusText = keyLabels[101];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 19:
        keyValue = keyMap[106];
        statusText = keyLabels[106];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 27:
        keyValue = keyMap[100];
        statusText = keyLabels[100];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 33:
        keyValue = keyMap[98];
        statusText = keyLabels[98];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 34:
        keyValue = keyMap[99];
        statusText = keyLabels[99];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 35:
        keyValue = keyMap[97];
        statusText = keyLabels[97];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 36:
        keyValue = keyMap[96];
        statusText = keyLabels[96];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      /* cursor left */
      case 37:
        for(int loop = 0; loop < repeat; loop++)
        {
          if(--x <= 0 && --x <= 0)
          {
            x = columns;
          }
        }
        cursor = (x - 1) + ((y - 1) * columns);
        // Arrow keys change only cursor and ask the host for a repaint; no cells change.
        host.requestRepaint();
        return;

      /* cursor up */
      case 38:
        // Up from row 1 wraps to the last row. y and x are 1-based from getRow and getColumn, so
        // the new cursor is (x - 1) + (y - 1) * columns; row 3, column 6, for example, gives 165.
        for(int loop = 0; loop < repeat; loop++)
        {
          if(--y <= 0)
          {
            y = rows;
          }
        }
        cursor = (x - 1) + ((y - 1) * columns);
        host.requestRepaint();
        return;

      /* cursor right */
      case 39:
        for(int loop = 0; loop < repeat; loop++)
        {
          x++;
          if(x > columns)
          {
            x++;
            if(x > columns)
            {
              x = 1;
            }
          }
        }
        cursor = (x - 1) + ((y - 1) * columns);
        host.requestRepaint();
        return;

      /* cursor down */
      case 40:
        // Down from the last row wraps to row 1.
        for(int loop = 0; loop < repeat; loop++)
        {
          y++;
          if(y > rows)
          {
            y = 1;
          }
        }
        cursor = (x - 1) + ((y - 1) * columns);
        host.requestRepaint();
        return;

      // Codes 112 to 123 read slots 0 to 11, which defineKey fills for F1 to F12.
      case 112:
        selectMappedKey(shift, ctrl, 0, 24, 48, 72);
        return;

      case 113:
        selectMappedKey(shift, ctrl, 1, 25, 49, 73);
        return;

      case 114:
        selectMappedKey(shift, ctrl, 2, 26, 50, 74);
        return;

      case 115:
        selectMappedKey(shift, ctrl, 3, 27, 51, 75);
        return;

      case 116:
        selectMappedKey(shift, ctrl, 4, 28, 52, 76);
        return;

      case 117:
        selectMappedKey(shift, ctrl, 5, 29, 53, 77);
        return;

      case 118:
        selectMappedKey(shift, ctrl, 6, 30, 54, 78);
        return;

      case 119:
        selectMappedKey(shift, ctrl, 7, 31, 55, 79);
        return;

      case 120:
        selectMappedKey(shift, ctrl, 8, 32, 56, 80);
        return;

      case 121:
        selectMappedKey(shift, ctrl, 9, 33, 57, 81);
        return;

      case 122:
        selectMappedKey(shift, ctrl, 10, 34, 58, 82);
        return;

      case 123:
        selectMappedKey(shift, ctrl, 11, 35, 59, 83);
        return;

      case 127:
        selectKey(5);
        return;

      // Codes 145, 154, 155 and 32002 read slots 105, 109, 110 and 108, filled by SCROLL_LOCK,
      // PRINTSCREEN, INSERT and NUMPAD_ENTER in defineKey.
      case 145:
        keyValue = keyMap[105];
        statusText = keyLabels[105];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 154:
        keyValue = keyMap[109];
        statusText = keyLabels[109];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 155:
        keyValue = keyMap[110];
        statusText = keyLabels[110];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      case 32002:
        keyValue = keyMap[108];
        statusText = keyLabels[108];
        if(keyValue != -1)
        {
          selectKey(keyValue);
        }
        return;

      // Codes 61440 to 61451 select slots 12 to 23, filled by F13 to F24.
      case 61440:
        selectMappedKey(shift, ctrl, 12, 36, 60, 84);
        return;

      case 61441:
        selectMappedKey(shift, ctrl, 13, 37, 61, 85);
        return;

      case 61442:
        selectMappedKey(shift, ctrl, 14, 38, 62, 86);
        return;

      case 61443:
        selectMappedKey(shift, ctrl, 15, 39, 63, 87);
        return;

      case 61444:
        selectMappedKey(shift, ctrl, 16, 40, 64, 88);
        return;

      case 61445:
        selectMappedKey(shift, ctrl, 17, 41, 65, 89);
        return;

      case 61446:
        selectMappedKey(shift, ctrl, 18, 42, 66, 90);
        return;

      case 61447:
        selectMappedKey(shift, ctrl, 19, 43, 67, 91);
        return;

      case 61448:
        selectMappedKey(shift, ctrl, 20, 44, 68, 92);
        return;

      case 61449:
        selectMappedKey(shift, ctrl, 21, 45, 69, 93);
        return;

      case 61450:
        selectMappedKey(shift, ctrl, 22, 46, 70, 94);
        return;

      case 61451:
        selectMappedKey(shift, ctrl, 23, 47, 71, 95);
        return;

      default:
        return;
    }

    // Only Tab reaches this point.
    selectKey(keyValue);

    return;
  }


  /**
   * Type a character.
   * @param value the character value.
   */
  public final void typeChar(final int value)
  {
    // Goes through the same checks as any typed key, so nothing is written while input is
    // disabled.
    enterChar(value);
  }


  /**
   * Remove all key mappings.
   */
  public final void clearKeyMap()
  {
    // -1 marks a slot as unmapped for selectMappedKey and pressKey. Before this runs every slot
    // holds 0, which matches no action in selectKey.
    for(int loop = 0; loop < keyMap.length; loop++)
    {
      keyMap[loop] = -1;
    }
  }


  /**
   * Map a key to an action from a definition line.
   * @param definition the key name and the action name, separated by spaces.
   */
  public final void defineKey(final String definition)
  {
    String line;
    // Two spaces are appended so both name scans always stop at a space inside the string. Lines
    // starting with a space or control character, or longer than 58 characters before the padding,
    // are ignored.
    int length = (line = definition + "  ").length();

    if(line.charAt(0) > ' ' && length <= 60)
    {
      int start;

      // The key name runs up to the first space.
      for(start = 0; start < length && line.charAt(start) != ' '; start++)
      {
      }

      String keyName = line.substring(0, start);
      int keyIndex;

      // Key names map to keyMap slots: F1 to F24 give 0 to 23, the SHIFT_, CTRL_ and SHIFT_CTRL_
      // forms add 24, 48 and 72, and the named keys use 96 to 110. PAUSE and BREAK share slot 106,
      // so the later definition wins. Names are compared exactly, and an unknown name ends the
      // call with no change.
      if((keyIndex = keyName.equals("F1") ? 0
              : keyName.equals("F2") ? 1
              : keyName.equals("F3") ? 2
              : keyName.equals("F4") ? 3
              : keyName.equals("F5") ? 4
              : keyName.equals("F6") ? 5
              : keyName.equals("F7") ? 6
              : keyName.equals("F8") ? 7
              : keyName.equals("F9") ? 8
              : keyName.equals("F10") ? 9
              : keyName.equals("F11") ? 10
              : keyName.equals("F12") ? 11
              : keyName.equals("F13") ? 12
              : keyName.equals("F14") ? 13
              : keyName.equals("F15") ? 14
              : keyName.equals("F16") ? 15
              : keyName.equals("F17") ? 16
              : keyName.equals("F18") ? 17
              : keyName.equals("F19") ? 18
              : keyName.equals("F20") ? 19
              : keyName.equals("F21") ? 20
              : keyName.equals("F22") ? 21
              : keyName.equals("F23") ? 22
              : keyName.equals("F24") ? 23
              : keyName.equals("SHIFT_F1") ? 24
              : keyName.equals("SHIFT_F2") ? 25
              : keyName.equals("SHIFT_F3") ? 26
              : keyName.equals("SHIFT_F4") ? 27
              : keyName.equals("SHIFT_F5") ? 28
              : keyName.equals("SHIFT_F6") ? 29
              : keyName.equals("SHIFT_F7") ? 30
              : keyName.equals("SHIFT_F8") ? 31
              : keyName.equals("SHIFT_F9") ? 32
              : keyName.equals("SHIFT_F10") ? 33
              : keyName.equals("SHIFT_F11") ? 34
              : keyName.equals("SHIFT_F12") ? 35
              : keyName.equals("SHIFT_F13") ? 36
              : keyName.equals("SHIFT_F14") ? 37
              : keyName.equals("SHIFT_F15") ? 38
              : keyName.equals("SHIFT_F16") ? 39
              : keyName.equals("SHIFT_F17") ? 40
              : keyName.equals("SHIFT_F18") ? 41
              : keyName.equals("SHIFT_F19") ? 42
              : keyName.equals("SHIFT_F20") ? 43
              : keyName.equals("SHIFT_F21") ? 44
              : keyName.equals("SHIFT_F22") ? 45
              : keyName.equals("SHIFT_F23") ? 46
              : keyName.equals("SHIFT_F24") ? 47
              : keyName.equals("CTRL_F1") ? 48
              : keyName.equals("CTRL_F2") ? 49
              : keyName.equals("CTRL_F3") ? 50
              : keyName.equals("CTRL_F4") ? 51
              : keyName.equals("CTRL_F5") ? 52
              : keyName.equals("CTRL_F6") ? 53
              : keyName.equals("CTRL_F7") ? 54
              : keyName.equals("CTRL_F8") ? 55
              : keyName.equals("CTRL_F9") ? 56
              : keyName.equals("CTRL_F10") ? 57
              : keyName.equals("CTRL_F11") ? 58
              : keyName.equals("CTRL_F12") ? 59
              : keyName.equals("CTRL_F13") ? 60
              : keyName.equals("CTRL_F14") ? 61
              : keyName.equals("CTRL_F15") ? 62
              : keyName.equals("CTRL_F16") ? 63
              : keyName.equals("CTRL_F17") ? 64
              : keyName.equals("CTRL_F18") ? 65
              : keyName.equals("CTRL_F19") ? 66
              : keyName.equals("CTRL_F20") ? 67
              : keyName.equals("CTRL_F21") ? 68
              : keyName.equals("CTRL_F22") ? 69
              : keyName.equals("CTRL_F23") ? 70
              : keyName.equals("CTRL_F24") ? 71
              : keyName.equals("SHIFT_CTRL_F1") ? 72
              : keyName.equals("SHIFT_CTRL_F2") ? 73
              : keyName.equals("SHIFT_CTRL_F3") ? 74
              : keyName.equals("SHIFT_CTRL_F4") ? 75
              : keyName.equals("SHIFT_CTRL_F5") ? 76
              : keyName.equals("SHIFT_CTRL_F6") ? 77
              : keyName.equals("SHIFT_CTRL_F7") ? 78
              : keyName.equals("SHIFT_CTRL_F8") ? 79
              : keyName.equals("SHIFT_CTRL_F9") ? 80
              : keyName.equals("SHIFT_CTRL_F10") ? 81
              : keyName.equals("SHIFT_CTRL_F11") ? 82
              : keyName.equals("SHIFT_CTRL_F12") ? 83
              : keyName.equals("SHIFT_CTRL_F13") ? 84
              : keyName.equals("SHIFT_CTRL_F14") ? 85
              : keyName.equals("SHIFT_CTRL_F15") ? 86
              : keyName.equals("SHIFT_CTRL_F16") ? 87
              : keyName.equals("SHIFT_CTRL_F17") ? 88
              : keyName.equals("SHIFT_CTRL_F18") ? 89
              : keyName.equals("SHIFT_CTRL_F19") ? 90
              : keyName.equals("SHIFT_CTRL_F20") ? 91
              : keyName.equals("SHIFT_CTRL_F21") ? 92
              : keyName.equals("SHIFT_CTRL_F22") ? 93
              : keyName.equals("SHIFT_CTRL_F23") ? 94
              : keyName.equals("SHIFT_CTRL_F24") ? 95
              : keyName.equals("HOME") ? 96
              : keyName.equals("END") ? 97
              : keyName.equals("PAGE_UP") ? 98
              : keyName.equals("PAGE_DOWN") ? 99
              : keyName.equals("ESCAPE") ? 100
              : keyName.equals("ENTER") ? 101
              : keyName.equals("SCROLL_LOCK") ? 105
              : keyName.equals("PAUSE") ? 106
              : keyName.equals("INSERT") ? 110
              : keyName.equals("CTRL") ? 107
              : keyName.equals("NUMPAD_ENTER") ? 108 : keyName.equals("BREAK") ? 106 : keyName.equals("PRINTSCREEN") ? 109 : -1) == -1)
      {
        return;
      }

      // Skips the spaces between key and action; a line with no action ends here.
      for(; start < length && line.charAt(start) == ' '; start++)
      {
      }

      if(start >= length)
      {
        return;
      }

      int end;

      for(end = start; end < length && line.charAt(end) != ' '; end++)
      {
      }

      String actionName = line.substring(start, end);
      int action;

      // Action names must match exactly in lower case: pf1 to pf24 give 22 to 45, and the other
      // names give the selectKey codes listed. For example, the line "F3 pf3" stores action 24 in
      // slot 2, which pressing F3 turns into sendAid(243). An unknown action leaves the mapping
      // unchanged.
      if((action = actionName.equals("pf1") ? 22
              : actionName.equals("pf2") ? 23
              : actionName.equals("pf3") ? 24
              : actionName.equals("pf4") ? 25
              : actionName.equals("pf5") ? 26
              : actionName.equals("pf6") ? 27
              : actionName.equals("pf7") ? 28
              : actionName.equals("pf8") ? 29
              : actionName.equals("pf9") ? 30
              : actionName.equals("pf10") ? 31
              : actionName.equals("pf11") ? 32
              : actionName.equals("pf12") ? 33
              : actionName.equals("pf13") ? 34
              : actionName.equals("pf14") ? 35
              : actionName.equals("pf15") ? 36
              : actionName.equals("pf16") ? 37
              : actionName.equals("pf17") ? 38
              : actionName.equals("pf18") ? 39
              : actionName.equals("pf19") ? 40
              : actionName.equals("pf20") ? 41
              : actionName.equals("pf21") ? 42
              : actionName.equals("pf22") ? 43
              : actionName.equals("pf23") ? 44
              : actionName.equals("pf24") ? 45
              : actionName.equals("attn") ? 18
              : actionName.equals("sysreq") ? 20
              : actionName.equals("insert") ? 2
              : actionName.equals("erase") ? 6
              : actionName.equals("dup") ? 19
              : actionName.equals("fieldmark") ? 17
              : actionName.equals("clear") ? 47
              : actionName.equals("reset") ? 13
              : actionName.equals("enter") ? 46
              : actionName.equals("pa1") ? 48
              : actionName.equals("pa2") ? 49
              : actionName.equals("pa3") ? 50
              : actionName.equals("tab") ? 3
              : actionName.equals("backtab") ? 4
              : actionName.equals("home") ? 9 : actionName.equals("end") ? 10 : actionName.equals("print") ? 59 : -1) == -1)
      {
        return;
      }

      // The accepted mapping is passed to host.appendText as a text built from the key and action
      // names.
      StringBuilder builder = new StringBuilder("");

      host.appendText(builder.append(keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("END") ? "end"
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? ""
              : keyName.equals("") ? "" : keyName.equals("") ? "" : keyName).append("")
              .append(actionName).append("").toString());

      // The action and a copy of its name are stored; the name becomes statusText when the key is
      // pressed.
      keyMap[keyIndex] = action;
      keyLabels[keyIndex] = new String(actionName);
      return;
    }
  }


  /**
   * Load a code page from its table lines.
   * @param lines the lines with an EBCDIC code and a character, ending with null.
   */
  public final void loadCodePage(final String[] lines)
  {
    // Resets both tables to their defaults (decode to 32, a space; encode to 64) and then reads
    // lines until the first null. Every table passed in must therefore end with null, or the loop
    // runs past the array. Lines shorter than four characters and lines starting with '#' are
    // skipped.
    int index = 0;

    for(int loop = 0; loop < 256; loop++)
    {
      decodeTable[loop] = 32;
      encodeTable[loop] = 64;
    }

    String line;

    while((line = lines[index++]) != null)
    {
      /* skip comments */
      if(line != null && line.length() > 1 && line.charAt(0) != '#')
      {
        int length;

        if((length = line.length()) >= 4)
        {
          // A line is two hex digits for the code, a separator, and either one literal character
          // or, when a fifth non-space character follows, two hex digits for the value. "C1 A"
          // maps 0xC1 to 'A', while "40  " has length 4, so its value is the space at position 3.
          int code = (hexValue(line.charAt(0)) << 4) + hexValue(line.charAt(1));
          int value;

          if(length > 4 && line.charAt(4) != ' ')
          {
            value = (hexValue(line.charAt(3)) << 4) + hexValue(line.charAt(4));
          }
          else
          {
            value = line.charAt(3);
          }

          // The reverse table is filled from the same line, so when two codes share a value the
          // later line decides the encoding. Values must be below 256 to fit the tables.
          decodeTable[code] = value;
          encodeTable[value] = code;
        }
      }
    }
  }


  /**
   * @param digit a hexadecimal digit.
   * @return the digit value, or 0 for other characters.
   */
  private static int hexValue(char digit)
  {
    // Any character other than a hex digit gives 0 instead of an error; 'G', for example, reads as
    // 0.
    if(digit >= '0' && digit <= '9')
    {
      // 48, 65 and 97 are the character codes of '0', 'A' and 'a'.
      return digit - 48;
    }

    if(digit >= 'A' && digit <= 'F')
    {
      return 10 + (digit - 65);
    }

    if(digit >= 'a' && digit <= 'f')
    {
      return 10 + (digit - 97);
    }

    return 0;
  }


  /**
   * @param value an EBCDIC code.
   * @return the decoded character.
   */
  public final int toAscii(int value)
  {
    // Only the low 8 bits index the table, so whole cells can be passed in and their attribute
    // bits are ignored.
    return decodeTable[value & 0xff];
  }


  /**
   * @param value a character.
   * @return the EBCDIC code.
   */
  private int toEbcdic(int value)
  {
    // Uses the same masking, so a value above 255 reads the entry of its low byte, which is why
    // enterChar folds the euro sign to 0x80 before calling this.
    return encodeTable[value & 0xff];
  }


  /* code page tables */

  public static String[] codePage37 = {"40  ", "41 A0", "42 E2", "43 E4", "44 E0", "45 E1", "46 E3", "47 E5",
          "48 E7", "49 F1", "4A A2", "4B .", "4C <", "4D (", "4E +", "4F |",
          "50 &", "51 E9", "52 EA", "53 EB", "54 E8", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 DF", "5A !", "5B $", "5C *", "5D )", "5E ;", "5F AC",
          "60 -", "61 /", "62 C2", "63 C4", "64 C0", "65 C1", "66 C3", "67 C5",
          "68 C7", "69 D1", "6A A6", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 `", "7A :", "7B #", "7C @", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 B0", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F A4",
          "A0 B5", "A1 ~", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 ^", "B1 A3", "B2 A5", "B3 B7", "B4 A9", "B5 A7", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA [", "BB ]", "BC AF", "BD A8", "BE B4", "BF D7",
          "C0 {", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC F6", "CD F2", "CE F3", "CF F5",
          "D0 }", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC FC", "DD F9", "DE FA", "DF FF",
          "E0 5C", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC D6", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};
  /**
   * Every table has the line format loadCodePage parses and ends with the null it stops at;
   * passing one to loadCodePage rebuilds both translation tables from scratch.
   */
  public static String[] codePage273 = {"40  ", "41 A0", "42 E2", "43 {", "44 E0", "45 E1", "46 E3", "47 E5",
          "48 E7", "49 F1", "4A C4", "4B .", "4C <", "4D (", "4E +", "4F !",
          "50 &", "51 E9", "52 EA", "53 EB", "54 E8", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 ~", "5A DC", "5B $", "5C *", "5D )", "5E ;", "5F ^",
          "60 -", "61 /", "62 C2", "63 [", "64 C0", "65 C1", "66 C3", "67 C5",
          "68 C7", "69 D1", "6A F6", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 `", "7A :", "7B #", "7C A7", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 B0", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F A4",
          "A0 B5", "A1 DF", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 A2", "B1 A3", "B2 A5", "B3 B7", "B4 A9", "B5 @", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA AC", "BB |", "BC AF", "BD A8", "BE B4", "BF D7",
          "C0 E4", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC A6", "CD F2", "CE F3", "CF F5",
          "D0 FC", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC }", "DD F9", "DE FA", "DF FF",
          "E0 D6", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC 5C", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC ]", "FD D9", "FE DA", null};
  /**
   * This table lists fewer codes than the others. Codes it omits keep the defaults loadCodePage
   * sets and decode to a space, and characters it omits encode to 0x40.
   */
  public static String[] codePage274 = {"40  ", "4A [", "4B .", "4C <", "4D (", "4E +", "4F !", "50 &",
          "5A ]", "5B $", "5C *", "5D )", "5E ;", "5F ^", "60 -", "61 /",
          "6A F9", "6B ,", "6C %", "6D _", "6E >", "6F ?", "79 `", "7A :",
          "7B #", "7C E0", "7D '", "7E =", "7F 22", "81 a", "82 b", "83 c",
          "84 d", "85 e", "86 f", "87 g", "88 h", "89 i", "91 j", "92 k",
          "93 l", "94 m", "95 n", "96 o", "97 p", "98 q", "99 r", "A1 A8",
          "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x", "A8 y", "A9 z",
          "C0 E9", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "D0 E8", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N",
          "D6 O", "D7 P", "D8 Q", "D9 R", "E0 E7", "E2 S", "E3 T", "E4 U",
          "E5 V", "E6 W", "E7 X", "E8 Y", "E9 Z", "F0 0", "F1 1", "F2 2",
          "F3 3", "F4 4", "F5 5", "F6 6", "F7 7", "F8 8", "F9 9", null};
  public static String[] codePage277 = {"40  ", "41 A0", "42 E2", "43 E4", "44 E0", "45 E1", "46 E3", "47 }",
          "48 E7", "49 F1", "4A #", "4B .", "4C <", "4D (", "4E +", "4F !",
          "50 &", "51 E9", "52 EA", "53 EB", "54 E8", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 DF", "5A A4", "5B C5", "5C *", "5D )", "5E ;", "5F ^",
          "60 -", "61 /", "62 C2", "63 C4", "64 C0", "65 C1", "66 C3", "67 $",
          "68 C7", "69 D1", "6A F8", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 A6", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 `", "7A :", "7B C6", "7C D8", "7D '", "7E =", "7F 22",
          "80 @", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 B0", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C {", "9D B8", "9E [", "9F ]",
          "A0 B5", "A1 FC", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 A2", "B1 A3", "B2 A5", "B3 B7", "B4 A9", "B5 A7", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA AC", "BB |", "BC AF", "BD A8", "BE B4", "BF D7",
          "C0 E6", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC F6", "CD F2", "CE F3", "CF F5",
          "D0 E5", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC ~", "DD F9", "DE FA", "DF FF",
          "E0 5C", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC D6", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};
  public static String[] codePage278 = {"40  ", "41 A0", "42 E2", "43 {", "44 E0", "45 E1", "46 E3", "47 }",
          "48 E7", "49 F1", "4A A7", "4B .", "4C <", "4D (", "4E +", "4F !",
          "50 &", "51 `", "52 EA", "53 EB", "54 E8", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 DF", "5A A4", "5B C5", "5C *", "5D )", "5E ;", "5F ^",
          "60 -", "61 /", "62 C2", "63 #", "64 C0", "65 C1", "66 C3", "67 $",
          "68 C7", "69 D1", "6A F6", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 E9", "7A :", "7B C4", "7C D6", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 B0", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F ]",
          "A0 B5", "A1 FC", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 A2", "B1 A3", "B2 A5", "B3 B7", "B4 A9", "B5 [", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA AC", "BB |", "BC AF", "BD A8", "BE B4", "BF D7",
          "C0 E4", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC A6", "CD F2", "CE F3", "CF F5",
          "D0 E5", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC ~", "DD F9", "DE FA", "DF FF",
          "E0 5C", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC @", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};
  public static String[] codePage280 = {"40  ", "41 A0", "42 E2", "43 E4", "44 {", "45 E1", "46 E3", "47 E5",
          "48 5C", "49 F1", "4A B0", "4B .", "4C <", "4D (", "4E +", "4F !",
          "50 &", "51 ]", "52 EA", "53 EB", "54 }", "55 ED", "56 EE", "57 EF",
          "58 ~", "59 DF", "5A E9", "5B $", "5C *", "5D )", "5E ;", "5F ^",
          "60 -", "61 /", "62 C2", "63 C4", "64 C0", "65 C1", "66 C3", "67 C5",
          "68 C7", "69 D1", "6A F2", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 F9", "7A :", "7B A3", "7C A7", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 [", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F A4",
          "A0 B5", "A1 EC", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 A2", "B1 #", "B2 A5", "B3 B7", "B4 A9", "B5 @", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA AC", "BB |", "BC AF", "BD A8", "BE B4", "BF D7",
          "C0 E0", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC F6", "CD A6", "CE F3", "CF F5",
          "D0 E8", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC FC", "DD `", "DE FA", "DF FF",
          "E0 E7", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC D6", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};
  public static String[] codePage284 = {"40  ", "41 A0", "42 E2", "43 E4", "44 E0", "45 E1", "46 E3", "47 E5",
          "48 E7", "49 A6", "4A [", "4B .", "4C <", "4D (", "4E +", "4F |",
          "50 &", "51 E9", "52 EA", "53 EB", "54 E8", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 DF", "5A ]", "5B $", "5C *", "5D )", "5E ;", "5F AC",
          "60 -", "61 /", "62 C2", "63 C4", "64 C0", "65 C1", "66 C3", "67 C5",
          "68 C7", "69 #", "6A F1", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 `", "7A :", "7B D1", "7C @", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 B0", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F A4",
          "A0 B5", "A1 A8", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 A2", "B1 A3", "B2 A5", "B3 B7", "B4 A9", "B5 A7", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA ^", "BB !", "BC AF", "BD ~", "BE B4", "BF D7",
          "C0 {", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC F6", "CD F2", "CE F3", "CF F5",
          "D0 }", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC FC", "DD F9", "DE FA", "DF FF",
          "E0 5C", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC D6", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};
  /**
   * This table has no line for code A1, so after loading that code decodes to a space.
   */
  public static String[] codePage285 = {"40  ", "41 A0", "42 E2", "43 E4", "44 E0", "45 E1", "46 E3", "47 E5",
          "48 E7", "49 F1", "4A $", "4B .", "4C <", "4D (", "4E +", "4F |",
          "50 &", "51 E9", "52 EA", "53 EB", "54 E8", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 DF", "5A !", "5B A3", "5C *", "5D )", "5E ;", "5F AC",
          "60 -", "61 /", "62 C2", "63 C4", "64 C0", "65 C1", "66 C3", "67 C5",
          "68 C7", "69 D1", "6A A6", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 `", "7A :", "7B #", "7C @", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 B0", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F A4",
          "A0 B5", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x", "A8 y",
          "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE", "B0 A2",
          "B1 [", "B2 A5", "B3 B7", "B4 A9", "B5 A7", "B6 B6", "B7 BC", "B8 BD",
          "B9 BE", "BA ^", "BB ]", "BC ~", "BD A8", "BE B4", "BF D7", "C0 {",
          "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G", "C8 H",
          "C9 I", "CA AD", "CB F4", "CC F6", "CD F2", "CE F3", "CF F5", "D0 }",
          "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P", "D8 Q",
          "D9 R", "DA B9", "DB FB", "DC FC", "DD F9", "DE FA", "DF FF", "E0 5C",
          "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X", "E8 Y",
          "E9 Z", "EA B2", "EB D4", "EC D6", "ED D2", "EE D3", "EF D5", "F0 0",
          "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7", "F8 8",
          "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};
  public static String[] codePage297 = {"40  ", "41 A0", "42 E2", "43 E4", "44 @", "45 E1", "46 E3", "47 E5",
          "48 5C", "49 F1", "4A B0", "4B .", "4C <", "4D (", "4E +", "4F !",
          "50 &", "51 {", "52 EA", "53 EB", "54 }", "55 ED", "56 EE", "57 EF",
          "58 EC", "59 DF", "5A A7", "5B $", "5C *", "5D )", "5E ;", "5F ^",
          "60 -", "61 /", "62 C2", "63 C4", "64 C0", "65 C1", "66 C3", "67 C5",
          "68 C7", "69 D1", "6A F9", "6B ,", "6C %", "6D _", "6E >", "6F ?",
          "70 F8", "71 C9", "72 CA", "73 CB", "74 C8", "75 CD", "76 CE", "77 CF",
          "78 CC", "79 B5", "7A :", "7B A3", "7C E0", "7D '", "7E =", "7F 22",
          "80 D8", "81 a", "82 b", "83 c", "84 d", "85 e", "86 f", "87 g",
          "88 h", "89 i", "8A AB", "8B BB", "8C F0", "8D FD", "8E FE", "8F B1",
          "90 [", "91 j", "92 k", "93 l", "94 m", "95 n", "96 o", "97 p",
          "98 q", "99 r", "9A AA", "9B BA", "9C E6", "9D B8", "9E C6", "9F A4",
          "A0 `", "A1 A8", "A2 s", "A3 t", "A4 u", "A5 v", "A6 w", "A7 x",
          "A8 y", "A9 z", "AA A1", "AB BF", "AC D0", "AD DD", "AE DE", "AF AE",
          "B0 A2", "B1 #", "B2 A5", "B3 B7", "B4 A9", "B5 ]", "B6 B6", "B7 BC",
          "B8 BD", "B9 BE", "BA AC", "BB |", "BC AF", "BD ~", "BE B4", "BF D7",
          "C0 E9", "C1 A", "C2 B", "C3 C", "C4 D", "C5 E", "C6 F", "C7 G",
          "C8 H", "C9 I", "CA AD", "CB F4", "CC F6", "CD F2", "CE F3", "CF F5",
          "D0 E8", "D1 J", "D2 K", "D3 L", "D4 M", "D5 N", "D6 O", "D7 P",
          "D8 Q", "D9 R", "DA B9", "DB FB", "DC FC", "DD A6", "DE FA", "DF FF",
          "E0 E7", "E1 F7", "E2 S", "E3 T", "E4 U", "E5 V", "E6 W", "E7 X",
          "E8 Y", "E9 Z", "EA B2", "EB D4", "EC D6", "ED D2", "EE D3", "EF D5",
          "F0 0", "F1 1", "F2 2", "F3 3", "F4 4", "F5 5", "F6 6", "F7 7",
          "F8 8", "F9 9", "FA B3", "FB DB", "FC DC", "FD D9", "FE DA", null};

  static
  {
    String[] table = {"", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", null};
  }
}
